/*
 * Checks the jobs of the WebViewClient and WebChromeClient that the activity installs. These are
 * serving bundled assets to the page and its service worker, sending main-frame links to other
 * hosts outside, running the mobile script and colouring the bars from the page body, turning page
 * media requests into Android permissions, the file chooser, and back navigation. start() launches
 * the activity and reads both clients from the WebView's shadow; WebViewEngine records the scripts
 * given to the page and the service worker client that the app set.
 */
package clinic.vikgram.shell;

import static clinic.vikgram.shell.LaunchTest.PAGE;
import static clinic.vikgram.shell.StartApp.answerPermissions;
import static clinic.vikgram.shell.StartApp.launch;
import static clinic.vikgram.shell.StartApp.launcherIntent;
import static clinic.vikgram.shell.StartApp.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.WindowCompat;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.chromium.support_lib_glue.WebViewEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {
    private ActivityController<? extends Activity> app;
    private Activity activity;
    private WebView page;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void start() throws Exception {
        app = launch(launcherIntent()).setup();
        activity = app.get();
        page = webView(activity);
        client = shadowOf(page).getWebViewClient();
        chrome = shadowOf(page).getWebChromeClient();
    }

    /**
     * The proxy answers getUrl with the parsed url and every other method with mainFrame, so it
     * fits getUrl and boolean queries such as isForMainFrame.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) ->
                        "getUrl".equals(method.getName()) ? Uri.parse(url) : mainFrame);
    }

    @Test
    public void bundledAssetsAreServedToThePageAndItsServiceWorker() throws Exception {
        // The expected bytes come straight from the app's assets.
        byte[] bundled = activity.getAssets().open("webapp/index.html").readAllBytes();
        WebResourceRequest bundledPage = request(PAGE, true);
        assertArrayEquals(bundled,
                client.shouldInterceptRequest(page, bundledPage).getData().readAllBytes());
        // The same request through the service worker client that the app set on the controller
        // gets the same bytes.
        assertArrayEquals(bundled, WebViewEngine.serviceWorkerClient
                .shouldInterceptRequest(bundledPage).getData().readAllBytes());
        // The same path on another host is not intercepted; null lets the WebView fetch it itself.
        assertNull(client.shouldInterceptRequest(
                page, request("https://example.org/assets/webapp/index.html", true)));
    }

    @Test
    public void mainFrameWebLinksToOtherHostsOpenOutside() {
        // true means the WebView does not load the link; an ACTION_VIEW intent opens it instead.
        assertTrue(client.shouldOverrideUrlLoading(page, request("https://example.org/a", true)));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.org/a"), opened.getData());
        // These stay in the WebView: a page on the bundled host, a non-web scheme, and a link in a
        // subframe.
        for (WebResourceRequest stays : new WebResourceRequest[] {
                request("https://appassets.androidplatform.net/assets/webapp/b.html", true),
                request("mailto:a@example.org", true),
                request("https://example.org/frame", false)}) {
            assertFalse(client.shouldOverrideUrlLoading(page, stays));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Answers the last script, the body colour probe, as the page would, JSON in a JS string. */
    private void answerBodyColour(boolean light, int r, int g, int b) {
        // evaluateJavascript hands back the result as a JS string literal, so the JSON is wrapped
        // in quotes and its own quotes escaped, turning {"light":true,...} into
        // "{\"light\":true,...}".
        String json = String.format("{\"light\":%s,\"r\":%d,\"g\":%d,\"b\":%d}", light, r, g, b);
        shadowOf(page).getLastEvaluatedJavascriptCallback()
                .onReceiveValue('"' + json.replace("\"", "\\\"") + '"');
    }

    private int fill() {
        // The colour behind the page, read from its parent's ColorDrawable background.
        return ((ColorDrawable) ((View) page.getParent()).getBackground()).getColor();
    }

    private boolean lightBarIcons() {
        // Whether the status bars use the light appearance, which the test expects for a light
        // body.
        return WindowCompat.getInsetsController(activity.getWindow(), (View) page.getParent())
                .isAppearanceLightStatusBars();
    }

    private boolean mobileScriptRan() {
        // The mobile script is recognised by the marker text it contains.
        return WebViewEngine.of(page).scripts.stream()
                .anyMatch(script -> script.contains("vikgram-mobile-shell"));
    }

    @Test
    public void finishedPageOnAPhoneGetsMobileScriptAndBarsFollowItsBody() {
        client.onPageFinished(page, PAGE);
        assertTrue(mobileScriptRan());
        // A light body colours the fill with exactly its rgb and sets the light bar appearance.
        answerBodyColour(true, 250, 250, 240);
        assertEquals(Color.rgb(250, 250, 240), fill());
        assertTrue(lightBarIcons());
        List<String> scripts = WebViewEngine.of(page).scripts;
        int before = scripts.size();
        // Resuming runs exactly one more script, the body colour probe, whose callback the next
        // answer feeds.
        app.pause().resume();
        assertEquals(before + 1, scripts.size());
        answerBodyColour(false, 18, 18, 24);
        assertEquals(Color.rgb(18, 18, 24), fill());
        assertFalse(lightBarIcons());
    }

    @Test
    @Config(qualifiers = "w800dp")
    public void finishedPageOnAWideScreenGetsNoMobileScript() {
        client.onPageFinished(page, PAGE);
        assertFalse(mobileScriptRan());
    }

    /** A page's media request, as the engine hands it to the app. */
    static class Capture extends PermissionRequest {
        final String[] resources;
        /**
         * Null until grant is called.
         */
        String[] granted;
        boolean denied;

        Capture(String... resources) {
            this.resources = resources;
        }

        @Override
        public Uri getOrigin() {
            return Uri.parse("https://appassets.androidplatform.net");
        }

        @Override
        public String[] getResources() {
            return resources;
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }

    @Test
    public void mediaRequestAsksForWhatIsMissingAndGrantsWhatTheUserAllowed() {
        Capture call = new Capture(
                PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(call);
        // Both kinds are missing, so the app asks for RECORD_AUDIO and CAMERA in the order of the
        // resources.
        assertArrayEquals(
                new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(call.granted);
        // With only the microphone allowed, the request is granted the audio resource alone.
        answerPermissions(activity, Manifest.permission.RECORD_AUDIO);
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, call.granted);

        Capture camera = new Capture(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(camera);
        // Refusing everything denies the request.
        answerPermissions(activity);
        assertTrue(camera.denied);
    }

    @Test
    public void mediaRequestForHeldPermissionsIsGrantedAtOnceAndOtherKindsNever() {
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        Capture call = new Capture(PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        chrome.onPermissionRequest(call);
        // With the permissions already held there is no prompt, and the grant comes at once
        // without the protected media resource.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                PermissionRequest.RESOURCE_VIDEO_CAPTURE}, call.granted);
        // A request holding only protected media is denied.
        Capture drm = new Capture(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        chrome.onPermissionRequest(drm);
        assertTrue(drm.denied);
    }

    /**
     * Fixed chooser settings: open one image with no capture, where createIntent gives a
     * GET_CONTENT picker for images.
     */
    private static class Chooser extends WebChromeClient.FileChooserParams {
        @Override
        public int getMode() {
            return MODE_OPEN;
        }

        @Override
        public String[] getAcceptTypes() {
            return new String[] {"image/*"};
        }

        @Override
        public boolean isCaptureEnabled() {
            return false;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public String getFilenameHint() {
            return null;
        }

        @Override
        public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
    }

    /** Opens a chooser and keeps what the page is given, one entry a callback. */
    private boolean choose(List<Uri[]> given) {
        // An empty array marks a slot whose callback has not run yet; null in a slot means the
        // page was given null.
        given.add(new Uri[0]);
        // Each callback keeps its own index, so later choosers do not overwrite earlier results.
        int slot = given.size() - 1;
        ValueCallback<Uri[]> callback = value -> given.set(slot, value);
        return chrome.onShowFileChooser(page, callback, new Chooser());
    }

    @Test
    public void fileChooserHandsThePickedFileOrNullBackToThePage() {
        List<Uri[]> given = new ArrayList<>();
        assertTrue(choose(given));
        // The picker intent that the app started, which must carry the openable category.
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        Uri photo = Uri.parse("content://media/photo/1");
        // The engine turns an OK result with data into a one-element array for the page.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, given.get(0));

        // With two choosers opened in a row, the second one's slot already holds null before any
        // result comes back.
        choose(given);
        choose(given);
        assertNull(given.get(1));
        // A cancelled pick gives the last chooser null.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(given.get(2));
    }

    @Test
    public void fileChooserWithNoPickerAppGivesNullAtOnce() {
        // checkActivities(true) makes starting an activity that nothing resolves fail, so the
        // chooser returns false and hands back null at once.
        shadowOf(activity.getApplication()).checkActivities(true);
        List<Uri[]> given = new ArrayList<>();
        assertFalse(choose(given));
        assertNull(given.get(0));
    }

    @Test
    public void backGoesBackInThePageHistoryElseLeaves() {
        // With history, back goes back in the page and the activity stays.
        shadowOf(page).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // Without history, back makes no goBack call and finishes the activity.
        shadowOf(page).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
