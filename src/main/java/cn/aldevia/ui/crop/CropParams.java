/*
 * Holds the settings for one image crop request, filled with defaults by the constructor and read
 * through public fields. The output uri is derived from context and fileName by
 * CropHelper.generateUri, and refreshUri recomputes it, so changing either input must be followed
 * by a refresh.
 */
package cn.aldevia.ui.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class CropParams {

    /**
     * image type
     * <p/>
     */
    public static final String CROP_TYPE = "image/*";

    /**
     * default output image format
     */
    public static final String OUTPUT_FORMAT;

    static {
        // Enum toString gives the constant name, so the default format is the JPEG constant's
        // name.
        OUTPUT_FORMAT = Bitmap.CompressFormat.JPEG.toString();
    }

    public static final int DEFAULT_COMPRESS_HEIGHT = 854;

    public static final int DEFAULT_COMPRESS_WIDTH = 640;

    public static final int DEFAULT_COMPRESS_QUALITY = 90;

    /**
     * extras
     */
    public String type;
    public String outputFormat;
    public String crop;
    public boolean scale;
    public boolean returnData;
    public boolean noFaceDetection;
    public boolean scaleUpIfNeeded;
    public boolean enable;
    //是否矫正系统图片角度的问题
    public boolean rotateToCorrectDirection;
    //是否对图片进行压缩
    public boolean compress;
    public int compressQuality;
    public int compressWidth;
    public int compressHeight;
    public int aspectX;
    public int aspectY;
    public final static int DEFAULT_ASPECT = 1;
    /**
     * With the default aspect of 1 and output of 300, the crop is a square 300 by 300 image.
     */
    public final static int DEFAULT_OUTPUT = 300;
    public int outputX;
    public int outputY;
    private String fileName;

    /**
     * uri
     */
    public Uri uri;
    public Context context;

    /**
     * Create CropParams with default values, default with uri
     */
    public CropParams(Context context) {
        this.context = context;
        type = CROP_TYPE;
        outputFormat = OUTPUT_FORMAT;
        crop = "true";
        scale = true;
        returnData = false;
        noFaceDetection = true;
        scaleUpIfNeeded = true;
        enable = true;
        rotateToCorrectDirection = false;
        compress = false;
        compressQuality = DEFAULT_COMPRESS_QUALITY;
        compressWidth = DEFAULT_COMPRESS_WIDTH;
        compressHeight = DEFAULT_COMPRESS_HEIGHT;
        aspectX = DEFAULT_ASPECT;
        aspectY = DEFAULT_ASPECT;
        outputX = DEFAULT_OUTPUT;
        outputY = DEFAULT_OUTPUT;
        // Must run after context is assigned, since generateUri reads it; fileName is still null
        // at this point.
        refreshUri();
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
        // fileName is private, so this setter is the only way to change it, and it keeps uri in
        // step.
        refreshUri();
    }

    public void refreshUri() {
        uri = CropHelper.generateUri(context, fileName);
    }
}
