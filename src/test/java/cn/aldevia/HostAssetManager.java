package cn.aldevia;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * The host's part: a device's resource lookup takes names written as references ("@mipmap/x"),
 * which Robolectric's lookup does not; this strips the '@' before the lookup.
 */
@Implements(value = AssetManager.class, isInAndroidSdk = false)
public class HostAssetManager extends ShadowArscAssetManager14 {
    @Implementation
    protected static int nativeGetResourceIdentifier(long ptr, String name, String defType, String defPackage) {
        return ShadowArscAssetManager14.nativeGetResourceIdentifier(ptr,
                name.startsWith("@") ? name.substring(1) : name, defType, defPackage);
    }
}
