/*
 * Contract for a crop flow: receives cropped or compressed results, cancel or failure, and
 * supplies CropParams.
 */
package cn.aldevia.ui.crop;

import android.content.Intent;
import android.net.Uri;

public interface CropHandler {

    void onPhotoCropped(Uri uri);

    void onCompressed(Uri uri);

    void onCancel();

    void onFailed(String message);

    void handleIntent(Intent intent, int requestCode);

    CropParams getCropParams();

}
