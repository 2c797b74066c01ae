/*
 * Stand-in for the WebView engine's support-library glue, which Robolectric lacks: androidx.webkit
 * looks this class up by name in the class loader that WebViewEngine hands out and talks to what
 * createWebViewProviderFactory returns. It answers the calls that the app makes: the features it
 * supports (WEB_MESSAGE_LISTENER) and a provider for each WebView, kept in that WebView's engine.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.util.Features;

public final class SupportLibReflectionUtil {
    private SupportLibReflectionUtil() {
    }

    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> switch (method.getName()) {
            case "getSupportedFeatures" -> new String[] {Features.WEB_MESSAGE_LISTENER};
            case "createWebView" -> WebViewEngine.of((WebView) args[0]).provider();
            default -> null;
        };
    }
}
