/*
 * Base for Robolectric tests of the app. Before each test it takes MainActivity through its full
 * start, finds the XWebKit view and fetches the JavaScript object registered as xLinkBLE, which
 * tests then call as the page would. After each test it takes the activity down again. lastJs runs
 * queued main-looper work first, so it also sees calls the app posts to the page.
 */
package cn.aldevia;

import android.os.Looper;

import cn.aldevia.ui.MainActivity;
import cn.aldevia.xwebkit.R;
import cn.aldevia.xwebkit.XJSInterface;
import cn.aldevia.xwebkit.XWebKit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the started app (MainActivity with its page) and calls the page's bridge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class, shadows = HostAssetManager.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected XWebKit web;
    protected XJSInterface bridge;

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.webkit);
        // The bridge is read from the shadow WebView, so this name must match the one the app
        // registers.
        bridge = (XJSInterface) shadowOf(web).getJavascriptInterface("xLinkBLE");
    }

    @After
    public void stopApp() {
        controller.pause().stop().destroy();
    }

    /** The last JavaScript call the app made on the page. */
    protected String lastJs() {
        // Runs pending main-thread tasks first; otherwise a call the app posted would not be
        // loaded yet and an older URL would come back.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastLoadedUrl();
    }
}
