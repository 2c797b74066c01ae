/*
 * Hosts a web app bundled in the APK assets inside a full-screen WebView and bridges it to Android
 * features. Pages are served over the asset loader's https origin, and the WebView stays invisible
 * until both the first page load and the first insets pass have happened, or until a timeout.
 * Three web message channels accept messages only from the main frame of that origin: one to start
 * or stop the call foreground service, one to open an update link, and one to post message
 * notifications. Runtime permissions for microphone, camera and notifications are requested on
 * demand. The pending, fileCallback and pendingMessage fields carry each request across to its
 * result callback. A notification tap brings back a "room" extra, which openRoomFromIntent turns
 * into a hash route once the page is ready.
 */
package clinic.vikgram.shell;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Default host of WebViewAssetLoader; it builds the start URL and is the only origin allowed
     * to post to the message listeners.
     */
    private static final String APP_ORIGIN = "https://appassets.androidplatform.net";
    /**
     * Request codes that tell the permission and activity results apart in
     * onRequestPermissionsResult and onActivityResult.
     */
    private static final int MEDIA_REQUEST = 41;
    private static final int NOTE_REQUEST = 42;
    private static final int FILE_REQUEST = 43;

    private FrameLayout root;
    private WebView webView;
    /**
     * insetsReady and pageReady must both be true before revealWindow shows the WebView;
     * revealAnyway forces both.
     */
    private boolean insetsReady;
    private boolean pageReady;
    /**
     * Makes the reveal happen once, however many insets passes or page loads follow.
     */
    private boolean windowShown;
    /**
     * WebView media request waiting for the system permission dialog; non-null only while that
     * dialog is open.
     */
    private PermissionRequest pending;
    /**
     * File chooser callback held until onActivityResult; WebView expects each callback to be
     * answered, with null meaning cancelled.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * True between a "start" and a "stop" call message; startCallService checks it, so a
     * permission answer that arrives after "stop" starts nothing.
     */
    private boolean callActive;
    /**
     * Chooses between a silent notification (resumed) and one with the default sound.
     */
    private boolean activityResumed;
    /**
     * Notification payload waiting for the POST_NOTIFICATIONS answer.
     */
    private String pendingMessage;

    @Override
    protected void onCreate(@Nullable Bundle state) {
        super.onCreate(state);
        // Draws behind the system bars; the insets listener below pads root instead, so the page
        // never sits under them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#121218"));
        webView = new WebView(this);
        webView.setVisibility(View.INVISIBLE);
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // Pads root by the union of system bars, display cutout and keyboard, so the WebView
        // shrinks when the keyboard opens. Returning CONSUMED keeps the WebView from applying the
        // same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets value = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout()
                            | WindowInsetsCompat.Type.ime());
            view.setPadding(value.left, value.top, value.right, value.bottom);
            insetsReady = true;
            revealWindow();
            return WindowInsetsCompat.CONSUMED;
        });
        WindowInsetsControllerCompat shade = WindowCompat.getInsetsController(getWindow(), root);
        // false selects light icons, which suit the dark fill set on root above until
        // syncBarColors samples the page.
        shade.setAppearanceLightStatusBars(false);
        shade.setAppearanceLightNavigationBars(false);

        WebViewAssetLoader assets = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(webView, true);
        webView.setBackgroundColor(Color.parseColor("#1f222b"));

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        settings.setTextZoom(100);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        String agent = settings.getUserAgentString();
        // Appends " Mobile" only when it is missing, so user-agent checks that look for that token
        // match without the token being doubled.
        if (agent != null && !agent.contains("Mobile")) {
            settings.setUserAgentString(agent + " Mobile");
        }

        ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                return assets.shouldInterceptRequest(request.getUrl());
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view,
                    WebResourceRequest request) {
                // URLs outside the loader's path give null, and WebView then loads them from the
                // network.
                return assets.shouldInterceptRequest(request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations always stay inside the WebView.
                if (!request.isForMainFrame()) {
                    return false;
                }
                Uri url = request.getUrl();
                // A main-frame http or https link to another host is opened by an external app and
                // cancelled here; other schemes and the app's own host load in the WebView.
                if (url != null && !"appassets.androidplatform.net".equals(url.getHost())) {
                    String scheme = url.getScheme();
                    if ("https".equals(scheme) || "http".equals(scheme)) {
                        startActivity(new Intent(Intent.ACTION_VIEW, url));
                        return true;
                    }
                    return false;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                int width = getResources().getConfiguration().screenWidthDp;
                // Only narrow screens (under 768 dp) get the mobile classes and viewport; 0 means
                // the width is unknown and is skipped.
                if (width > 0 && width < 768) {
                    view.evaluateJavascript(
                            "document.documentElement.classList.add('vikgram-mobile-shell');"
                                    + "document.documentElement.classList.add('vikgram-native-insets');"
                                    + "var m=document.querySelector('meta[name=viewport]');if(m)"
                                    + "m.setAttribute('content',"
                                    + "'width=device-width,initial-scale=1,maximum-scale=1,"
                                    + "viewport-fit=cover');",
                            null);
                    syncBarColors();
                    // The page background is sampled again at 800 ms and 2500 ms, so background
                    // colours set after load still reach the bars.
                    view.postDelayed(MainActivity.this::syncBarColors, 800);
                    view.postDelayed(MainActivity.this::syncBarColors, 2500);
                }
                pageReady = true;
                revealWindow();
                // A room extra that arrived before the page was ready is delivered here.
                openRoomFromIntent(getIntent());
            }
        });
        // Without WEB_MESSAGE_LISTENER support no bridge objects are injected, so call, update and
        // notify messages never reach native code. Each listener is limited to APP_ORIGIN.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                    webView,
                    "vikgramCall",
                    Collections.singleton(APP_ORIGIN),
                    this::onCallMessage);
            WebViewCompat.addWebMessageListener(
                    webView,
                    "vikgramUpdate",
                    Collections.singleton(APP_ORIGIN),
                    this::onUpdateMessage);
            WebViewCompat.addWebMessageListener(
                    webView,
                    "vikgramNotify",
                    Collections.singleton(APP_ORIGIN),
                    this::onNotifyMessage);
        }
        // Fallback timer: after 1500 ms the WebView is shown even if a load or insets pass has not
        // arrived.
        webView.postDelayed(this::revealAnyway, 1500);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Kept so the answer to the system permission dialog can settle this same request;
                // while that dialog is open, a later request is answered at once with what is held.
                if (pending != null) {
                    // grantRequested allows only what is already held and denies the rest, so no
                    // second system dialog is opened.
                    grantRequested(request);
                    return;
                }
                pending = request;
                ArrayList<String> denied = new ArrayList<>();
                // Collects the Android permissions still missing for the requested capture
                // resources; a request for both audio and video with neither held asks for both in
                // one dialog.
                for (String item : request.getResources()) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(item)
                            && !hasAudioPermission()) {
                        denied.add(Manifest.permission.RECORD_AUDIO);
                    }
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(item)
                            && !hasCameraPermission()) {
                        denied.add(Manifest.permission.CAMERA);
                    }
                }
                // Everything needed is already held, so the request is settled at once and no
                // dialog is shown.
                if (denied.isEmpty()) {
                    grantRequested(request);
                    pending = null;
                    return;
                }
                // The answer arrives in onRequestPermissionsResult, which settles pending.
                ActivityCompat.requestPermissions(
                        MainActivity.this,
                        denied.toArray(new String[0]),
                        MEDIA_REQUEST);
            }

            @Override
            public boolean onShowFileChooser(
                    WebView view,
                    ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                // A chooser still open is answered with null first, so its callback is not left
                // unanswered when the new one replaces it.
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = callback;
                Intent pick = params.createIntent();
                // CATEGORY_OPENABLE limits the picker to content the app can open as a stream.
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    startActivityForResult(pick, FILE_REQUEST);
                    return true;
                } catch (ActivityNotFoundException missing) {
                    fileCallback = null;
                    callback.onReceiveValue(null);
                    return false;
                }
            }
        });
        webView.loadUrl(APP_ORIGIN + "/assets/webapp/index.html");
        // Forces an insets dispatch so the listener runs and insetsReady can become true.
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * Called from the insets listener, onPageFinished and revealAnyway; it does nothing until both
     * flags hold.
     */
    private void revealWindow() {
        if (windowShown || webView == null || !pageReady || !insetsReady) {
            return;
        }
        windowShown = true;
        webView.setVisibility(View.VISIBLE);
    }

    private void revealAnyway() {
        // Запасной путь: если onPageFinished или инсеты так и не пришли,
        // всё равно показываем окно.
        pageReady = true;
        insetsReady = true;
        revealWindow();
    }

    private void onUpdateMessage(
            WebView view,
            WebMessageCompat message,
            Uri source,
            boolean main,
            JavaScriptReplyProxy reply) {
        // Ссылка на новый APK из веб-приложения; сама ссылка проверяется
        // в openUpdateInBrowser.
        if (!main) {
            return;
        }
        // The listener's origin set already limits senders to APP_ORIGIN; each message is checked
        // again for the https scheme and host.
        if (!"https".equals(source.getScheme())
                || !"appassets.androidplatform.net".equals(source.getHost())) {
            return;
        }
        String data = message.getData();
        if (data == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(data);
            // optString gives "" for a missing key, which openUpdateInBrowser ignores; malformed
            // JSON is dropped by the catch.
            openUpdateInBrowser(json.optString("url"));
        } catch (Exception ignored) {
        }
    }

    private void openUpdateInBrowser(String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        Uri uri = Uri.parse(raw);
        // Открываем только https-ссылки на /downloads/*.apk с сайта обновлений.
        if (!"https".equals(uri.getScheme())
                || !"app-updates.example".equals(uri.getHost())) {
            return;
        }
        String path = uri.getPath();
        // The path excludes the query, so "/downloads/app.apk?x=1" still passes while
        // "/downloads/app.zip" does not.
        if (path == null || !path.startsWith("/downloads/")
                || !path.endsWith(".apk")) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * The script's result arrives later, on the main thread, as a JSON-encoded value.
     */
    private void syncBarColors() {
        if (webView == null || root == null) {
            return;
        }
        // Берём цвет фона body и заливаем им root под системными барами;
        // светлота фона определяет цвет значков в барах.
        webView.evaluateJavascript(
                "(function(){try{var c=getComputedStyle(document.body).backgroundColor;"
                        + "var m=c&&c.match(/\\d+/g);if(!m||m.length<3)return null;"
                        + "var r=+m[0],g=+m[1],b=+m[2];"
                        + "return JSON.stringify("
                        + "{light:(r*299+g*587+b*114)/1000>150,r:r,g:g,b:b});"
                        + "}catch(e){return null;}})()",
                result -> {
                    // "null" is what comes back when the script returns null, for example when
                    // fewer than three colour numbers are found.
                    if (result == null || "null".equals(result)) {
                        return;
                    }
                    // A string result comes back JSON-quoted with escaped inner quotes; stripping
                    // the outer quotes and unescaping turns it into plain JSON such as
                    // {"light":false,"r":31,"g":34,"b":43}.
                    if (result.startsWith("\"") && result.endsWith("\"")) {
                        result = result.substring(1, result.length() - 1)
                                .replace("\\\"", "\"");
                    }
                    boolean light = result.contains("\"light\":true");
                    // This fill is kept when any channel cannot be parsed.
                    int fill = Color.parseColor("#121218");
                    try {
                        // Each replaceAll keeps only the digits after the key; if a key is
                        // missing, the whole string is left and parseInt throws. For r=31, g=34,
                        // b=43 the brightness is (31*299+34*587+43*114)/1000 = 34.1, which is not
                        // above 150, so light is false.
                        fill = Color.rgb(
                                Integer.parseInt(result.replaceAll(
                                        ".*\"r\":(\\d+).*", "$1")),
                                Integer.parseInt(result.replaceAll(
                                        ".*\"g\":(\\d+).*", "$1")),
                                Integer.parseInt(result.replaceAll(
                                        ".*\"b\":(\\d+).*", "$1")));
                    } catch (NumberFormatException ignored) {
                    }
                    root.setBackgroundColor(fill);
                    WindowInsetsControllerCompat shade =
                            WindowCompat.getInsetsController(getWindow(), root);
                    // A light background gets dark icons, and a dark background light ones.
                    shade.setAppearanceLightStatusBars(light);
                    shade.setAppearanceLightNavigationBars(light);
                });
    }

    private boolean hasAudioPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Grants only audio or video capture whose Android permission is held now; any other resource
     * type is never granted, and if nothing qualifies, the whole request is denied.
     */
    private void grantRequested(PermissionRequest request) {
        ArrayList<String> allowed = new ArrayList<>();
        for (String item : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(item) && hasAudioPermission()) {
                allowed.add(item);
            }
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(item)
                    && hasCameraPermission()) {
                allowed.add(item);
            }
        }
        if (allowed.isEmpty()) {
            request.deny();
            return;
        }
        request.grant(allowed.toArray(new String[0]));
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code == FILE_REQUEST && fileCallback != null) {
            fileCallback.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(result, data));
            fileCallback = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int code,
            @NonNull String[] names,
            @NonNull int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        // Settles the held media request. The call service is retried afterwards because its
        // foreground types depend on the microphone and camera permissions just answered.
        if (code == MEDIA_REQUEST && pending != null) {
            grantRequested(pending);
            pending = null;
            if (callActive) {
                startCallService();
            }
        }
        // One answer serves both waiting users of the notification permission: an active call is
        // retried, and the waiting message is shown only if the permission was granted. It is
        // dropped either way.
        if (code == NOTE_REQUEST) {
            if (callActive) {
                startCallService();
            }
            if (pendingMessage != null && !needsNotificationPermission()) {
                showMessageNotification(pendingMessage);
            }
            pendingMessage = null;
        }
    }

    private void onCallMessage(
            WebView view,
            WebMessageCompat message,
            Uri source,
            boolean main,
            JavaScriptReplyProxy reply) {
        if (!main) {
            return;
        }
        if (!"https".equals(source.getScheme())
                || !"appassets.androidplatform.net".equals(source.getHost())) {
            return;
        }
        String data = message.getData();
        // Only the exact strings "start" and "stop" act; any other data is ignored.
        if ("start".equals(data)) {
            beginCallForeground();
        } else if ("stop".equals(data)) {
            endCallForeground();
        }
    }

    private void beginCallForeground() {
        // Set before asking for permission so the NOTE_REQUEST answer can start the service.
        callActive = true;
        if (needsNotificationPermission()) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    NOTE_REQUEST);
            return;
        }
        startCallService();
    }

    private void endCallForeground() {
        callActive = false;
        // The service's onDestroy restores the saved audio mode.
        stopService(new Intent(this, CallForegroundService.class));
    }

    private boolean needsNotificationPermission() {
        // Below Android 13 there is no runtime notification permission, so this is always false
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * On Android R and later the type mask comes from the capture permissions held; for example,
     * microphone granted and camera not gives FOREGROUND_SERVICE_TYPE_MICROPHONE alone, and
     * nothing held starts nothing. Below R the mask stays 0 and the service uses its own fallback.
     */
    private void startCallService() {
        if (!callActive || needsNotificationPermission()) {
            return;
        }
        int types = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (hasAudioPermission()) {
                types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            }
            if (hasCameraPermission()) {
                types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            }
            if (types == 0) {
                return;
            }
        }
        Intent service = new Intent(this, CallForegroundService.class);
        service.setAction(CallForegroundService.ACTION_START);
        service.putExtra(CallForegroundService.EXTRA_TYPES, types);
        // The service must call startForeground after this, which onStartCommand does.
        ContextCompat.startForegroundService(this, service);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityResumed = true;
        // Resuming may follow a theme or page change, so the bar colours are sampled again.
        syncBarColors();
        // Переход в комнату, если интент всё ещё несёт extra room.
        openRoomFromIntent(getIntent());
    }

    @Override
    protected void onPause() {
        activityResumed = false;
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets onResume and onPageFinished see this intent's extras
        // through getIntent.
        setIntent(intent);
        // Нажатие на уведомление о сообщении открывает его комнату.
        // Без extra room ничего не делаем.
        openRoomFromIntent(intent);
    }

    private void onNotifyMessage(
            WebView view,
            WebMessageCompat message,
            Uri source,
            boolean main,
            JavaScriptReplyProxy reply) {
        if (!main) {
            return;
        }
        if (!"https".equals(source.getScheme())
                || !"appassets.androidplatform.net".equals(source.getHost())) {
            return;
        }
        String data = message.getData();
        // An empty payload is ignored before any permission prompt.
        if (data == null || data.isEmpty()) {
            return;
        }
        if (needsNotificationPermission()) {
            // Only the latest message waiting for permission is kept; earlier ones are
            // overwritten, and the prompt already open for them answers for it.
            String waiting = pendingMessage;
            pendingMessage = data;
            if (waiting != null) {
                return;
            }
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    NOTE_REQUEST);
            return;
        }
        showMessageNotification(data);
    }

    private void showMessageNotification(String payload) {
        String title, body, room;
        try {
            // Missing keys fall back to the defaults; a payload that is not JSON posts nothing.
            JSONObject data = new JSONObject(payload);
            title = data.optString("title", "Новое сообщение в VikGram");
            body = data.optString("body", "Новое сообщение в VikGram");
            room = data.optString("roomId", "");
        } catch (Exception malformed) {
            return;
        }
        // A room that does not match the pattern is dropped, but the notification is still shown
        // without it; for example "!abc:host.test" passes and "abc" does not.
        if (!room.isEmpty() && !room.matches("![A-Za-z0-9._~\\-]+:[A-Za-z0-9.\\-]+")) {
            room = "";
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        // The high-importance channel is created only on first use.
        if (manager.getNotificationChannel("vikgram_messages") == null) {
            manager.createNotificationChannel(new NotificationChannel(
                    "vikgram_messages",
                    getString(R.string.message_channel),
                    NotificationManager.IMPORTANCE_HIGH));
        }
        Intent open = new Intent(this, MainActivity.class);
        open.setAction(Intent.ACTION_MAIN);
        open.addCategory(Intent.CATEGORY_LAUNCHER);
        if (!room.isEmpty()) {
            open.putExtra("room", room);
        }
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Each room gets its own code from 1000 to 33767, so FLAG_UPDATE_CURRENT does not
        // overwrite another room's extra; a hashCode of -1 gives 1000 + 32767 = 33767. Messages
        // without a room share code 8.
        int requestCode = room.isEmpty() ? 8 : 1000 + (room.hashCode() & 0x7fff);
        PendingIntent click = PendingIntent.getActivity(
                this,
                requestCode,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this,
                "vikgram_messages")
                .setSmallIcon(R.drawable.ic_stat_call)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(click)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE);
        if (activityResumed) {
            // Приложение на экране — уведомление без звука, в фоне —
            // стандартный звук уведомлений.
            builder.setSilent(true);
        } else {
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        }
        // The request code doubles as the notification id, so a new message for the same room
        // replaces the earlier one.
        manager.notify(requestCode, builder.build());
    }

    /**
     * Called from onPageFinished, onResume and onNewIntent; the extra is consumed only once the
     * page can act on it.
     */
    private void openRoomFromIntent(Intent intent) {
        if (intent == null || webView == null) {
            return;
        }
        String room = intent.getStringExtra("room");
        // The extra is checked against the same pattern as in showMessageNotification before it is
        // placed in a script.
        if (room == null || !room.matches("![A-Za-z0-9._~\\-]+:[A-Za-z0-9.\\-]+")) {
            return;
        }
        // The extra stays on the intent, so onPageFinished can deliver it later.
        if (!pageReady) {
            return;
        }
        // Removing the extra stops later onResume calls from navigating to the room again.
        intent.removeExtra("room");
        String route = "#/room/" + room;
        // JSONObject.quote makes the route a valid JavaScript string literal, with quotes and
        // backslashes escaped.
        String script = "location.hash=" + JSONObject.quote(route);
        webView.evaluateJavascript(script, null);
    }

    @Override
    public void onBackPressed() {
        // «Назад» сначала листает историю WebView, без неё — системное действие.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
