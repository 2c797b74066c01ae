/*
 * Checks that the launcher-started activity loads the bundled page and keeps its WebView invisible
 * until both the page finish and the rest of the lifecycle have happened, or until a 1.5-second
 * fallback fires.
 */
package clinic.vikgram.shell;

import static clinic.vikgram.shell.StartApp.launch;
import static clinic.vikgram.shell.StartApp.launcherIntent;
import static clinic.vikgram.shell.StartApp.webView;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    static final String PAGE = "https://appassets.androidplatform.net/assets/webapp/index.html";

    @Test
    public void loadsTheBundledPageAndShowsItOnceBothPageAndInsetsCame() throws Exception {
        ActivityController<? extends Activity> app = launch(launcherIntent()).create();
        WebView page = webView(app.get());
        assertEquals(PAGE, shadowOf(page).getLastLoadedUrl());
        // No engine loads pages here, so the finish is delivered by hand.
        shadowOf(page).getWebViewClient().onPageFinished(page, PAGE);
        assertEquals(View.INVISIBLE, page.getVisibility());
        // Only once the lifecycle runs through visible() does the page show; the finish alone was
        // not enough.
        app.start().postCreate(null).resume().visible();
        assertEquals(View.VISIBLE, page.getVisibility());
    }

    @Test
    public void showsThePageAfterOneAndAHalfSecondsWhenItNeverFinishes() throws Exception {
        WebView page = webView(launch(launcherIntent()).setup().get());
        // setup() ran the whole lifecycle without a finish, so idling 1499 ms and then 1 more pins
        // the fallback at exactly 1500 ms.
        ShadowLooper.idleMainLooper(1499, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, page.getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, page.getVisibility());
    }
}
