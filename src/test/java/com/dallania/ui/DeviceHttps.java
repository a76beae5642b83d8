package com.dallania.ui;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Test helper: while on, https URLs open through the device's own HTTP stack (Android's
 * com.android.okhttp, which the Robolectric sandbox holds) instead of the JVM's, as on a phone;
 * off, they open through the JVM's handler as before.
 */
final class DeviceHttps {
    private static volatile boolean on;
    private static boolean installed;

    static void set(boolean device) throws IOException {
        on = device;
        if (installed) {
            return;
        }
        installed = true;
        final URL jvm = new URL("https://localhost/");
        final URLStreamHandler android = new com.android.okhttp.HttpsHandler();
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return (on ? new URL(null, u.toExternalForm(), android) : new URL(jvm, u.toExternalForm())).openConnection();
            }

            @Override
            protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
                return (on ? new URL(null, u.toExternalForm(), android) : new URL(jvm, u.toExternalForm())).openConnection(proxy);
            }

            @Override
            protected int getDefaultPort() {
                return 443;
            }
        });
    }
}
