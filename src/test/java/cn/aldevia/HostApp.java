package cn.aldevia;

import android.content.pm.PackageManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: tells Robolectric's package manager that the device has Bluetooth LE before
 * the app starts.
 */
public class HostApp extends WebKitApp {
    @Override
    public void onCreate() {
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        super.onCreate();
    }
}
