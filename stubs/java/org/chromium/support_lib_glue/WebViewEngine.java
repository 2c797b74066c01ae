/*
 * Stand-in for the WebView engine (Chromium), which Robolectric lacks. Registered as Robolectric
 * shadows in src/test/resources/robolectric.properties, it hands the framework and androidx.webkit
 * an engine that answers what the app asks of it: the service worker controller, the class loader
 * that holds SupportLibReflectionUtil, the file chooser's result, and addWebMessageListener
 * registrations with their allowed origins. post() delivers a page message to a registered
 * listener through androidx.webkit's own adapters, as the engine does; scripts lists every script
 * that the app gave the page.
 */
package org.chromium.support_lib_glue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewEngine extends ShadowWebView {
    /** The client that the app set for service worker fetches. */
    public static ServiceWorkerClient serviceWorkerClient;

    private static final ServiceWorkerController WORKERS = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            serviceWorkerClient = client;
        }
    };

    private static final WebViewFactoryProvider FACTORY =
            (WebViewFactoryProvider) Proxy.newProxyInstance(
                WebViewEngine.class.getClassLoader(),
                new Class<?>[] {WebViewFactoryProvider.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getWebViewClassLoader" -> WebViewEngine.class.getClassLoader();
                    case "getServiceWorkerController" -> WORKERS;
                    case "getStatics" -> Proxy.newProxyInstance(
                            WebViewEngine.class.getClassLoader(),
                            new Class<?>[] {WebViewFactoryProvider.Statics.class},
                            (statics, call, values) ->
                                    "parseFileChooserResult".equals(call.getName())
                                            ? picked((int) values[0], (Intent) values[1]) : null);
                    default -> null;
                });

    public final List<String> scripts = new ArrayList<>();
    private final Map<String, Object[]> listeners = new HashMap<>();
    @RealObject
    private WebView view;

    public static WebViewEngine of(WebView view) {
        return Shadow.extract(view);
    }

    /** The picked file of a picker's answer, or null when it was cancelled or picked nothing. */
    private static Uri[] picked(int result, Intent data) {
        return result == Activity.RESULT_OK && data != null && data.getData() != null
                ? new Uri[] {data.getData()} : null;
    }

    @Implementation
    protected static WebViewFactoryProvider getFactory() {
        return FACTORY;
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    /** Keeps each addWebMessageListener call as {name, allowed origins, listener}. */
    InvocationHandler provider() {
        return (proxy, method, args) -> {
            if ("addWebMessageListener".equals(method.getName())) {
                listeners.put((String) args[0], args);
            }
            return null;
        };
    }

    /**
     * Posts data from a frame of the given origin to the page object of that name; as in the
     * engine, the object exists only in frames whose origin the listener's rules allow.
     */
    public void post(String name, String data, String origin, boolean mainFrame) {
        Object[] listener = listeners.get(name);
        if (listener == null || !Arrays.asList((String[]) listener[1]).contains(origin)) {
            return;
        }
        InvocationHandler message = (proxy, method, args) ->
                "getData".equals(method.getName()) ? data : new InvocationHandler[0];
        InvocationHandler reply = (proxy, method, args) ->
                "getOrCreatePeer".equals(method.getName()) ? ((Callable<?>) args[0]).call() : null;
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                WebMessageListenerBoundaryInterface.class, (InvocationHandler) listener[2])
                .onPostMessage(view, message, Uri.parse(origin), mainFrame, reply);
    }

    /** The framework's WebViewFactory, whose provider is this engine. */
    @Implements(className = "android.webkit.WebViewFactory", isInAndroidSdk = false)
    public static class Factory {
        @Implementation
        protected static WebViewFactoryProvider getProvider() {
            return FACTORY;
        }
    }
}
