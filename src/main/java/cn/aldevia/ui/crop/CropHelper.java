/*
 * Drives photo capture and cropping through other apps. generateUri picks the output file in a
 * cache folder, the build methods make camera, gallery and crop intents from a CropParams, and
 * handleResult maps each activity result back onto the CropHandler. When cropping is enabled, a
 * taken or picked photo goes on to a crop request. Otherwise it is scaled down and saved to
 * params.uri when compression is on, or handed over as is. The folder chosen by generateUri is
 * kept in a static field so that clearCacheDir can delete its files.
 */
package cn.aldevia.ui.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Builds the camera, gallery and crop intents for a CropParams and turns their results into
 * CropHandler calls. Photos are kept in a cache folder that clearCacheDir empties.
 */
public class CropHelper {

    /**
     * Request codes that handleResult switches on; the intents must be started with these codes
     * and the same code passed back.
     */
    public static final int REQUEST_CROP = 127;
    public static final int REQUEST_CAMERA = 128;
    public static final int REQUEST_GALLERY = 129;

    private static final String CROP_CACHE_FOLDER = "PhotoCropper";
    private static final String DEFAULT_FILE_NAME = "crop_cache_file.jpg";
    /**
     * Set by generateUri; until that has run, clearCacheDir does nothing.
     */
    private static File cacheDir;

    public static Uri generateUri(Context context, String fileName) {
        // Uses the external cache when it is available and falls back to the internal cache
        // otherwise.
        File base = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        cacheDir = new File(base, CROP_CACHE_FOLDER);
        cacheDir.mkdirs();
        // A null or empty name uses the default, so every such call returns the same file and the
        // next photo overwrites the previous one.
        String name = fileName == null || fileName.isEmpty() ? DEFAULT_FILE_NAME : fileName;
        return Uri.fromFile(new File(cacheDir, name));
    }

    /**
     * The camera writes the full photo to params.uri; no crop extras are added here, because
     * cropping follows as a second step through handleResult.
     */
    public static Intent buildCameraIntent(CropParams params) {
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, params.uri);
    }

    public static Intent buildGalleryIntent(CropParams params) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType(params.type);
        // With cropping on, the gallery intent also carries the crop extras, yet handleResult
        // still sends the picked photo on to its own crop request.
        if (params.enable) {
            putCropExtras(intent, params);
        }
        return intent;
    }

    private static Intent buildCropIntent(Uri source, CropParams params) {
        Intent intent = new Intent("com.android.camera.action.CROP").setDataAndType(source, params.type);
        return putCropExtras(intent, params);
    }

    private static Intent putCropExtras(Intent intent, CropParams params) {
        return intent.putExtra("crop", params.crop)
                .putExtra("scale", params.scale)
                .putExtra("aspectX", params.aspectX)
                .putExtra("aspectY", params.aspectY)
                .putExtra("outputX", params.outputX)
                .putExtra("outputY", params.outputY)
                .putExtra("return-data", params.returnData)
                .putExtra("outputFormat", params.outputFormat)
                .putExtra("noFaceDetection", params.noFaceDetection)
                .putExtra("scaleUpIfNeeded", params.scaleUpIfNeeded)
                .putExtra(MediaStore.EXTRA_OUTPUT, params.uri);
    }

    /**
     * Example: a camera result with RESULT_OK and enable on starts a crop of params.uri under
     * REQUEST_CROP; when that returns, the enable branch is skipped, so compress or onPhotoCropped
     * runs.
     */
    public static void handleResult(CropHandler handler, int requestCode, int resultCode, Intent data) {
        if (handler == null) {
            return;
        }
        // Cancellation is checked before the params, so it reaches onCancel even when the handler
        // has no params.
        if (resultCode == Activity.RESULT_CANCELED) {
            handler.onCancel();
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            handler.onFailed("Unexpected result code " + resultCode);
            return;
        }
        CropParams params = handler.getCropParams();
        if (params == null) {
            handler.onFailed("CropHandler's params MUST NOT be null!");
            return;
        }
        Uri source;
        switch (requestCode) {
            case REQUEST_CAMERA:
            // Camera and crop output is read from params.uri, where the intents asked for it to be
            // written, so their data Intent is not used.
            case REQUEST_CROP:
                source = params.uri;
                break;
            case REQUEST_GALLERY:
                source = data == null ? null : data.getData();
                if (source == null) {
                    handler.onFailed("No photo was picked");
                    return;
                }
                break;
            // Unknown request codes end here without any handler call.
            default:
                return;
        }
        if (params.enable && requestCode != REQUEST_CROP) {
            handler.handleIntent(buildCropIntent(source, params), REQUEST_CROP);
        } else if (params.compress) {
            try {
                // The compressed file is always written to params.uri, even when the source is a
                // gallery uri, and that uri is what onCompressed reports.
                compress(params, source);
                handler.onCompressed(params.uri);
            } catch (Exception e) {
                // Any failure, including a missing file or a stream that is not an image, ends in
                // onFailed with the exception message, which may be null.
                handler.onFailed(e.getMessage());
            }
        } else {
            handler.onPhotoCropped(source);
        }
    }

    /**
     * Scales the photo down to fit compressWidth x compressHeight, keeping its aspect, and saves
     * it as JPEG at compressQuality under params.uri.
     */
    private static void compress(CropParams params, Uri source) throws Exception {
        Bitmap bitmap;
        InputStream in = params.context.getContentResolver().openInputStream(source);
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            throw new IllegalArgumentException("Not an image: " + source);
        }
        // The ratio is capped at 1, so small photos are never enlarged; 4000x1000 into 1000x2000
        // gives min(0.25, 2) = 0.25 and a 1000x250 result.
        float ratio = Math.min(1f, Math.min(params.compressWidth / (float) bitmap.getWidth(),
                params.compressHeight / (float) bitmap.getHeight()));
        // Rounding a very thin side can give 0; max(1, ...) keeps each side at least one pixel,
        // which createScaledBitmap requires.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
        // Opens a plain file path, so params.uri must be a file uri such as the one generateUri
        // returns.
        FileOutputStream out = new FileOutputStream(params.uri.getPath());
        try {
            scaled.compress(Bitmap.CompressFormat.JPEG, params.compressQuality, out);
        } finally {
            out.close();
        }
    }

    /**
     * Deletes only the direct files of the folder, ignoring any delete that fails.
     */
    public static void clearCacheDir() {
        File[] files = cacheDir == null ? null : cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
