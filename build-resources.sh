#!/usr/bin/env bash
# 构建步骤：解开 target/aar 中的 AAR，类放入 target/classes，再用 aapt 生成 R.java 与 Robolectric 读取的资源包
set -euo pipefail
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
out=target/aar-unpacked
rm -rf "$out" target/r
mkdir -p "$out" target/r target/classes
res=()
pkgs=com.getcapacitor.android
for aar in target/aar/*.aar; do
    d=$out/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
    done
    if [ -d "$d/res" ]; then
        # aapt 1 只认 <item type="id">
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's#<id #<item type="id" #g; s#</id>#</item>#g' {} +
        res+=(-S "$d/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
done
aapt package -f -m --auto-add-overlay -J target/r -M src/main/AndroidManifest.xml \
    -S src/main/res -S "$cap/res" "${res[@]}" --extra-packages "$pkgs" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -A src/main/assets -A "$cap/assets" -F target/resources.ap_
