/*
 * Sends page messages named vikgramCall, vikgramUpdate and vikgramNotify through
 * WebViewEngine.post and checks what the app does with each. Those are a call foreground service
 * with its audio mode, update links opened in another app, and one notification per room whose tap
 * opens that room in the page. Every test starts from the activity that start() launches and sets
 * up. Permissions are either granted beforehand on the application or answered afterwards with
 * answerPermissions, which replies to the activity's last request. Messages from another origin,
 * from plain http or from a subframe are expected to do nothing.
 */
package clinic.vikgram.shell;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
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

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import java.util.List;

import org.chromium.support_lib_glue.WebViewEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PageMessagesTest {
    /**
     * post() in WebViewEngine drops a message whose origin is not among the listener's allowed
     * origins, so this must be one of them.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net";
    private static final String ROOM = "!abc:vikgram.clinic";

    private ActivityController<? extends Activity> app;
    private Activity activity;
    private WebView page;
    private AudioManager audio;
    private NotificationManager notes;

    @Before
    public void start() throws Exception {
        // setup() runs the lifecycle through resume, so the page message listeners are registered
        // before any test posts.
        app = launch(launcherIntent()).setup();
        activity = app.get();
        page = webView(activity);
        audio = activity.getSystemService(AudioManager.class);
        notes = activity.getSystemService(NotificationManager.class);
    }

    /**
     * Granting on the application skips the prompt; tests that want to see the prompt leave the
     * permission out.
     */
    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    private void post(String name, String data) {
        // Always from the main frame of ORIGIN, the one case the app is expected to act on.
        WebViewEngine.of(page).post(name, data, ORIGIN, true);
    }

    /**
     * Formats without escaping, so the arguments must hold no quote or backslash.
     */
    private static String note(String title, String body, String room) {
        return String.format(
                "{\"title\":\"%s\",\"body\":\"%s\",\"roomId\":\"%s\"}", title, body, room);
    }

    /**
     * Counts what is currently shown, so a repost that replaces an earlier notification does not
     * add to it.
     */
    private List<Notification> shown() {
        return shadowOf(notes).getAllNotifications();
    }

    private static String text(Notification note) {
        return note.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The intent that tapping the notification sends. */
    private static Intent tap(Notification note) {
        // The intent wrapped in the notification's PendingIntent, as the shadow saved it.
        return shadowOf(note.contentIntent).getSavedIntent();
    }

    /** The system runs the service that the app started last. */
    private ServiceController<CallForegroundService> runStartedService() {
        // getNextStartedService removes the intent it returns, so each call handles the next start
        // in order; startCommand(0, 1) runs it with no flags and start id 1.
        Intent start = shadowOf(activity).getNextStartedService();
        return Robolectric.buildService(CallForegroundService.class, start)
                .create().startCommand(0, 1);
    }

    @Test
    public void callStartsTheServiceAfterTheNotificationPromptAndStopEndsIt() {
        // The microphone is allowed but notifications are not, so the start must wait for the
        // notification prompt.
        grant(RECORD_AUDIO);
        // A mode other than the call mode, so that its restoration when the call ends can be seen.
        audio.setMode(AudioManager.MODE_RINGTONE);
        post("vikgramCall", "start");
        assertNull(shadowOf(activity).getNextStartedService());
        answerPermissions(activity, POST_NOTIFICATIONS);
        // peek leaves the intent queued for runStartedService; the type is microphone because only
        // RECORD_AUDIO is held.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, shadowOf(activity)
                .peekNextStartedService().getIntExtra(CallForegroundService.EXTRA_TYPES, 0));

        ServiceController<CallForegroundService> call = runStartedService();
        Notification ongoing = shadowOf(call.get()).getLastForegroundNotification();
        assertEquals("vikgram_call", ongoing.getChannelId());
        assertEquals(activity.getString(R.string.call_notification),
                ongoing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_stat_call, ongoing.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                tap(ongoing).getComponent().getClassName());
        // The running service switches the audio to the communication mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        // The stop message stops the service from the activity; destroying it then brings back the
        // ringtone mode that was set before the start.
        post("vikgramCall", "stop");
        assertEquals(CallForegroundService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        call.destroy();
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
    }

    @Test
    public void stopActionAndRemovedTaskEndTheCallAndRestoreTheAudioMode() {
        grant(POST_NOTIFICATIONS, RECORD_AUDIO);
        // The same call ends once through the ACTION_STOP intent and once through onTaskRemoved,
        // with the mode reset before each pass.
        for (boolean removed : new boolean[] {false, true}) {
            audio.setMode(AudioManager.MODE_RINGTONE);
            post("vikgramCall", "start");
            ServiceController<CallForegroundService> call = runStartedService();
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
            if (removed) {
                call.get().onTaskRemoved(null);
            } else {
                // Start id 2 because the service's first command used 1.
                call.withIntent(new Intent(CallForegroundService.ACTION_STOP)).startCommand(0, 2);
            }
            // Both ways of ending leave the foreground and have the service stop itself.
            assertTrue(shadowOf(call.get()).isForegroundStopped());
            assertTrue(shadowOf(call.get()).isStoppedBySelf());
            assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        }
    }

    @Test
    public void callServiceWaitsUntilTheMicrophoneOrCameraIsAllowed() {
        // Notifications are allowed but neither the microphone nor the camera is, so the start is
        // held.
        grant(POST_NOTIFICATIONS);
        post("vikgramCall", "start");
        assertNull(shadowOf(activity).getNextStartedService());
        // A camera request from the page makes the app ask for CAMERA; allowing it releases the
        // held start with the camera service type.
        shadowOf(page).getWebChromeClient().onPermissionRequest(
                new WebViewJobsTest.Capture(PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        answerPermissions(activity, CAMERA);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA, shadowOf(activity)
                .getNextStartedService().getIntExtra(CallForegroundService.EXTRA_TYPES, 0));
    }

    @Test
    public void updateMessageOpensOnlyApkLinksOnTheUpdateSite() {
        // Refused in turn: another host, another path, a file that is not an apk, plain http, no
        // url, and text that is not JSON.
        for (String refused : new String[] {
                "{\"url\":\"https://example.org/downloads/vikgram.apk\"}",
                "{\"url\":\"https://app-updates.example/files/vikgram.apk\"}",
                "{\"url\":\"https://app-updates.example/downloads/vikgram.zip\"}",
                "{\"url\":\"http://app-updates.example/downloads/vikgram.apk\"}",
                "{}",
                "not json"}) {
            post("vikgramUpdate", refused);
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        String apk = "https://app-updates.example/downloads/vikgram-1.4.apk";
        post("vikgramUpdate", "{\"url\":\"" + apk + "\"}");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(apk), opened.getData());
    }

    @Test
    public void messageNotificationIsSilentOnScreenSoundsElseAndIsOnePerRoom() {
        grant(POST_NOTIFICATIONS);
        post("vikgramNotify", note("Анна", "Привет", ROOM));
        Notification message = shown().get(0);
        assertEquals("vikgram_messages", message.getChannelId());
        assertEquals("Анна", message.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Привет", text(message));
        // While the activity is on screen, the message alerts only as a group summary, so it stays
        // silent.
        assertEquals(Notification.GROUP_ALERT_SUMMARY, message.getGroupAlertBehavior());
        assertEquals(ROOM, tap(message).getStringExtra("room"));

        // After pause the app is no longer on screen, and the next message for the same room
        // replaces the first.
        app.pause();
        post("vikgramNotify", note("Анна", "Ты здесь?", ROOM));
        assertEquals(1, shown().size());
        message = shown().get(0);
        assertEquals("Ты здесь?", text(message));
        // On API 26+ the channel gives the sound; a silent notification only alerts as a summary.
        assertEquals(Notification.GROUP_ALERT_ALL, message.getGroupAlertBehavior());

        // A second room gives a second notification; text the app does not take as a room gives a
        // third, with no room in its tap intent.
        post("vikgramNotify", note("Анна", "Привет", "!def:vikgram.clinic"));
        assertEquals(2, shown().size());
        post("vikgramNotify", note("Анна", "Кто это?", "not a room"));
        assertEquals(3, shown().size());
        // Found by its text, since the order of the shown list is not relied on.
        Notification roomless = shown().stream()
                .filter(each -> "Кто это?".equals(text(each))).findFirst().orElseThrow();
        assertFalse(tap(roomless).hasExtra("room"));
    }

    @Test
    public void messageWaitsForTheNotificationPromptAndIsDroppedWhenRefused() {
        // Without the permission, the app asks for it and holds the message until the answer
        // comes.
        post("vikgramNotify", note("Анна", "Привет", ROOM));
        assertArrayEquals(new String[] {POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(shown().isEmpty());
        answerPermissions(activity, POST_NOTIFICATIONS);
        assertEquals(1, shown().size());

        // Once refused, the held message is dropped, so the count stays at one.
        shadowOf(activity.getApplication()).denyPermissions(POST_NOTIFICATIONS);
        post("vikgramNotify", note("Борис", "Привет", "!def:vikgram.clinic"));
        answerPermissions(activity);
        assertEquals(1, shown().size());
    }

    /**
     * Counts scripts that set location.hash to this room's route; escaped slashes are unescaped
     * first, since a JSON-encoded route may write them as backslash-slash.
     */
    private static long roomOpenings(WebView view) {
        return WebViewEngine.of(view).scripts.stream()
                .map(script -> script.replace("\\/", "/"))
                .filter(script -> script.equals("location.hash=\"#/room/" + ROOM + "\"")).count();
    }

    @Test
    public void tapOpensItsRoomOnceInTheRunningApp() {
        grant(POST_NOTIFICATIONS);
        // The page is ready before the tap, so the room can open as soon as the intent arrives.
        shadowOf(page).getWebViewClient().onPageFinished(page, PAGE);
        post("vikgramNotify", note("Анна", "Привет", ROOM));
        // A tap while the app is running arrives through onNewIntent.
        app.pause().newIntent(tap(shown().get(0)));
        assertEquals(1, roomOpenings(page));
        // Further pauses and resumes must not open the room again.
        app.resume().pause().resume();
        assertEquals(1, roomOpenings(page));
    }

    @Test
    public void tapOpensItsRoomOnceWhenThePageOfTheStartedAppIsReady() throws Exception {
        grant(POST_NOTIFICATIONS);
        post("vikgramNotify", note("Анна", "Привет", ROOM));
        // The app is gone, so the tap starts a new activity from the tap intent.
        app.pause().stop().destroy();
        ActivityController<? extends Activity> tapped = launch(tap(shown().get(0))).setup();
        WebView fresh = webView(tapped.get());
        // The route waits until the new page has finished loading.
        assertEquals(0, roomOpenings(fresh));
        shadowOf(fresh).getWebViewClient().onPageFinished(fresh, PAGE);
        assertEquals(1, roomOpenings(fresh));
        tapped.pause().resume();
        assertEquals(1, roomOpenings(fresh));
    }

    @Test
    public void messagesFromOtherOriginsHttpOrSubframesDoNothing() {
        grant(POST_NOTIFICATIONS, RECORD_AUDIO);
        // Another origin and plain http fail the listener's allowed origins inside post(); the
        // subframe message reaches the listener with mainFrame false, so the app itself must
        // ignore it.
        String[][] sources = {{"https://example.org", "main"},
                {"http://appassets.androidplatform.net", "main"}, {ORIGIN, "subframe"}};
        WebViewEngine engine = WebViewEngine.of(page);
        for (String[] source : sources) {
            boolean main = "main".equals(source[1]);
            engine.post("vikgramCall", "start", source[0], main);
            engine.post("vikgramUpdate",
                    "{\"url\":\"https://app-updates.example/downloads/a.apk\"}", source[0], main);
            engine.post("vikgramNotify", note("Анна", "Привет", ROOM), source[0], main);
        }
        // No service, activity or notification came from any of them.
        assertNull(shadowOf(activity).getNextStartedService());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(shown().isEmpty());
    }
}
