/*
 * Drives the page's picker, photo and window bridge calls through the started app. Pickers appear
 * as PopupWindows whose buttons the tests click, and photo requests are answered by handing
 * results to the shadow activity. lastJs reads the callback the app then ran on the page. Status
 * 200 marks a result and 202 a cancel or failure, and numbers come back as doubles, such as 200.0.
 */
package cn.aldevia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.PopupWindow;

import cn.aldevia.xwebkit.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PickersTest extends AppTestBase {

    private PopupWindow popup() {
        // The popup most recently shown in the application; tests rely on the bridge call just
        // before it having opened it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private void click(int id) {
        popup().getContentView().findViewById(id).performClick();
    }

    @Test
    public void pickerDoneReportsRowsAndDataAndCancelReports202() {
        // Two columns with rows 1 and 0 preselected, so Done must return "2" and "a".
        String arg = "{\"title\":\"Pick\",\"datasource\":[[\"1\",\"2\",\"3\"],[\"a\",\"b\"]],\"selectRow\":[1,0]}";
        bridge.showPicker(arg, "cb");
        assertTrue(popup().isShowing());
        click(R.id.tv_done);
        String js = lastJs();
        assertTrue(js, js.startsWith("javascript:onPickerResult(") && js.contains("\"status\":200.0")
                && js.contains("\"selectedRow\":[1.0,0.0]") && js.contains("\"selectedData\":[\"2\",\"a\"]"));
        bridge.showPicker(arg, "cb");
        click(R.id.tv_cancel);
        // Cancel sends only the 202 status, with no rows or data.
        assertEquals("javascript:onPickerResult({\"status\":202.0})", lastJs());
    }

    private static void writePhoto(String path, int width, int height) throws Exception {
        FileOutputStream out = new FileOutputStream(path);
        // A blank bitmap of the given size saved as JPEG; only its dimensions are checked later.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    @Test
    public void cameraPhotoIsCompressedToFitTheScreenKeepingItsAspect() throws Exception {
        bridge.showPhotoPicker("{\"saveImgName\":\"me.jpg\"}", "cb");
        click(R.id.tv_camera);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // 128 is CropHelper.REQUEST_CAMERA.
        assertEquals(128, started.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        int screenW = activity.getResources().getDisplayMetrics().widthPixels;
        int screenH = activity.getResources().getDisplayMetrics().heightPixels;
        // Four screens wide and one screen high: fitting it into the screen gives a ratio of
        // min(1/4, 1) = 1/4, hence the expected screenW by screenH/4.
        writePhoto(out.getPath(), screenW * 4, screenH);
        // Null data is enough for the camera, because CropHelper reads its result from the output
        // uri.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        String js = lastJs();
        assertTrue(js, js.contains("\"status\":200.0") && js.contains(out.getPath()) && out.getPath().endsWith("me.jpg"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(out.getPath(), bounds);
        assertEquals(screenW, bounds.outWidth);
        // Math.round here matches the rounding CropHelper.compress uses for the new height.
        assertEquals(Math.round(screenH / 4f), bounds.outHeight);
    }

    @Test
    public void galleryPickIsSavedAndCancelOrFailureReport202() throws Exception {
        bridge.showPhotoPicker("{\"saveImgName\":\"g.jpg\"}", "cb");
        click(R.id.tv_photo);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // 129 is CropHelper.REQUEST_GALLERY.
        assertEquals(129, started.requestCode);
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        writePhoto(picked.getPath(), 20, 10);
        // The picked file's uri is the result data; the saved copy must go under the name g.jpg.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        String js = lastJs();
        assertTrue(js, js.contains("\"status\":200.0") && js.contains("g.jpg"));

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:onPhotoPickerResult({\"status\":202.0})", lastJs());
        // RESULT_OK without a uri is a failure in CropHelper, and the page sees it as 202, just
        // like a cancel.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertEquals("javascript:onPhotoPickerResult({\"status\":202.0})", lastJs());

        bridge.showPhotoPicker("{\"saveImgName\":\"g.jpg\"}", "cb");
        // Loading another URL first makes sure the value checked next comes from the cancel click
        // and not from the earlier result.
        web.loadUrl("about:blank");
        click(R.id.tv_cancel);
        assertEquals("javascript:onPhotoPickerResult({\"status\":202.0})", lastJs());
    }

    @Test
    public void closeWindowsFinishesTheActivity() {
        bridge.closeWindows();
        // The bridge call must finish the hosting activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyRunsThePagesOnGoBack() {
        // MainActivity passes the back key to its fragment, which must run the page's onGoBack.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:onGoBack()", lastJs());
    }
}
