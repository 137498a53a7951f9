/*
 * Runs the real start path under Robolectric and checks where it ends: first the intent GuidePager
 * starts after its delay, then the URL and the JavaScript interface held by the XWebKit view of a
 * MainActivity built from that intent.
 */
package cn.aldevia;

import android.app.Activity;
import android.content.Intent;

import cn.aldevia.ui.GuidePager;
import cn.aldevia.ui.MainActivity;
import cn.aldevia.xwebkit.R;
import cn.aldevia.xwebkit.XWebKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does: GuidePager, its 1 s delay, then MainActivity with the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class, shadows = HostAssetManager.class)
public class StartTest {

    @Test
    public void guidePagerOpensMainActivityWithThePageAndBridge() {
        Activity guide = Robolectric.buildActivity(GuidePager.class).setup().get();
        // Advances the main looper's clock by one second and runs the tasks due by then, so the
        // guide's delayed start fires. Without this no activity is started, next is null and the
        // next line throws.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Passing next gives MainActivity the same intent, extras included, that the guide built.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        XWebKit web = main.findViewById(R.id.webkit);
        String url = shadowOf(web).getLastLoadedUrl();
        // Gives the object registered under xLinkBLE, or null if none was added.
        Object bridge = shadowOf(web).getJavascriptInterface("xLinkBLE");
        // These lines only print state; the asserts below decide the result.
        System.out.println("showing: " + main.getClass().getName());
        System.out.println("loaded: " + url);
        System.out.println("xLinkBLE registered: " + (bridge != null));
        assertEquals("file:///android_asset/nutrition/index.html", url);
        assertNotNull(bridge);
    }
}
