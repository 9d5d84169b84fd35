package com.belvadex.stubs;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * 替身路由：代替外网。应用代码里的 https 地址保持不变，这里把每个 https 请求
 * 转给本机的 StubServer（http://127.0.0.1:端口 + 原路径与查询），原主机名放在 X-Forwarded-Host 头里。
 */
public class StubRouting extends URLStreamHandler {
    private static final String PORT_PROPERTY = "belvadex.stub.port";

    /** 每个 JVM 只能装一次 URLStreamHandlerFactory；端口放在系统属性里，换服务器时只改端口 */
    static void routeTo(int port) {
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new StubRouting() : null);
        } catch (Error alreadyInstalled) {
            // 同一 JVM 中已经装过（例如另一个测试沙箱）
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // Unlike real https, there is no TLS or host lookup: every host goes over plain http to
        // the local port.
        URL local = new URL("http://127.0.0.1:" + System.getProperty(PORT_PROPERTY) + url.getFile());
        HttpURLConnection connection = (HttpURLConnection) local.openConnection();
        connection.setRequestProperty("X-Forwarded-Host", url.getHost());
        return connection;
    }
}
