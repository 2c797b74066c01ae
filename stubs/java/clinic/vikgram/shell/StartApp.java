/*
 * Stand-in for the device's launcher and permission dialog, with Robolectric as the app's host:
 * launch() starts the app as Android does, from an intent such as the launcher intent that the
 * manifest declares; answerPermissions() answers the app's last permission request. Run as
 * the README's start command, it starts the app, lets the page finish loading as the engine would,
 * and prints what the app shows.
 */
package clinic.vikgram.shell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public static Intent launcherIntent() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** The activity that the intent names, ready to be driven through its lifecycle. */
    public static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent);
    }

    /** The WebView inside the root that the activity set as its content. */
    public static WebView webView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** The user allows the named permissions of the activity's last request and refuses the rest. */
    public static void answerPermissions(Activity activity, String... allowed) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(allowed);
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.checkSelfPermission(asked.requestedPermissions[i]);
        }
        // The answer returns as the system's dialog returns it, so the activity can ask again.
        Intent dialog = activity.getPackageManager().buildRequestPermissionsIntent(
                asked.requestedPermissions);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, answer);
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch(launcherIntent()).setup().get();
        WebView page = webView(activity);
        String url = shadowOf(page).getLastLoadedUrl();
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        System.out.println(
                activity.getClass().getSimpleName() + " started from the launcher intent");
        System.out.println("WebView loaded " + url + ", shown: " + page.isShown());
    }
}
