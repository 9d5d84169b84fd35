/*
 * Robolectric tests for in-page translation on an external page opened as a layer. The settings
 * dialog must save its choices to app_prefs and push them to the page. The AndroidApp bridge's
 * translateBatch must send each id's result back through evaluateJavascript. Each test starts from
 * a fresh activity with the page already open. Results are read through RecordingWebView, because
 * replies arrive as scripts rather than return values.
 */
package com.belvadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TranslationTest extends AppTestBase {
    private MainActivity activity;
    private WebView external;

    @Before
    public void openExternalPage() throws Exception {
        activity = launch();
        external = openLayer(activity, "https://news.example.org/article/1", true);
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    private MainActivity.ExternalPageInterface bridge() {
        // The object registered on the page under the name AndroidApp; calling it directly acts as
        // the page would.
        return (MainActivity.ExternalPageInterface) shadowOf(external).getJavascriptInterface("AndroidApp");
    }

    /** 页面收到的 onTranslationReceived 参数中，某个 id 的译文 */
    private static String received(String id, String text) {
        // The Java escapes produce backslash-quoted JSON, so id "t1" and text "x" give
        // \"id\":\"t1\",\"text\":\"x\", matching JSON carried inside a quoted script argument.
        return "\\\"id\\\":\\\"" + id + "\\\",\\\"text\\\":\\\"" + text + "\\\"";
    }

    @Test
    public void settingsDialogSavesChoicesAndPushesThemToPage() throws Exception {
        ((ViewGroup) ((ViewGroup) external.getParent()).getChildAt(0)).getChildAt(4).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("沉浸式对照翻译", shadowOf(dialog).getTitle().toString());
        // The form is read by position: child 0 is the enable switch, 2 the engine group, 3 the
        // key fields and 5 the target-language group.
        LinearLayout form = (LinearLayout) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0);
        ((Switch) form.getChildAt(0)).setChecked(true);
        ((RadioGroup) form.getChildAt(2)).getChildAt(1).performClick();
        LinearLayout keys = (LinearLayout) form.getChildAt(3);
        // Choosing the second engine option must reveal the key fields before they are filled.
        assertEquals(View.VISIBLE, keys.getVisibility());
        ((EditText) keys.getChildAt(0)).setText(" AKID1 ");
        ((EditText) keys.getChildAt(1)).setText("KEY1");
        ((RadioGroup) form.getChildAt(5)).check(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(until(() -> prefs().getBoolean("enable_translate", false)));
        assertEquals("tencent", prefs().getString("translate_engine", null));
        assertEquals("en", prefs().getString("translate_target_lang", null));
        assertEquals("AKID1", prefs().getString("tencent_secret_id", null));
        assertEquals("KEY1", prefs().getString("tencent_secret_key", null));
        // After saving, the page must also be told the new enabled state and language.
        assertTrue(RecordingWebView.ran(external, "window.setTranslationEnabled(true, 'en')"));
    }

    @Test
    public void googleTranslationReturnsEachIdToPage() throws Exception {
        bridge().translateBatch("[{\"id\":\"t0\",\"text\":\"你好\"},{\"id\":\"t1\",\"text\":\"世界\"}]", "en", "cb1");
        // Waits for t1, then checks t0 and the 'cb1' callback id; each expected text is the input
        // prefixed with the target tag, so 世界 becomes "[en] 世界".
        assertTrue(until(() -> RecordingWebView.ran(external, received("t1", "[en] 世界"))));
        assertTrue(RecordingWebView.ran(external, received("t0", "[en] 你好")));
        assertTrue(RecordingWebView.ran(external, "'cb1');"));
    }

    @Test
    public void tencentTranslationNeedsValidSignatureElseOriginalText() throws Exception {
        // With this id and key the reply is "[jp] 早上好"; with a wrong or empty key the original
        // text must come back unchanged for that id.
        prefs().edit().putString("translate_engine", "tencent")
                .putString("tencent_secret_id", "AKIDstandin0000000000000000000000")
                .putString("tencent_secret_key", "standinSecretKey000000000000000").commit();
        bridge().translateBatch("[{\"id\":\"a\",\"text\":\"早上好\"}]", "ja", "c1");
        assertTrue(until(() -> RecordingWebView.ran(external, received("a", "[jp] 早上好"))));

        prefs().edit().putString("tencent_secret_key", "wrongKey").commit();
        bridge().translateBatch("[{\"id\":\"b\",\"text\":\"晚上好\"}]", "ja", "c2");
        assertTrue(until(() -> RecordingWebView.ran(external, received("b", "晚上好"))));

        prefs().edit().putString("tencent_secret_key", "").commit();
        bridge().translateBatch("[{\"id\":\"c\",\"text\":\"中午好\"}]", "ja", "c3");
        assertTrue(until(() -> RecordingWebView.ran(external, received("c", "中午好"))));
    }
}
