/*
 * Shows a popup at the bottom of the screen with camera, photo and cancel choices. Each tap closes
 * the popup and then reports 0, 1 or 2 to the registered OnSelectListener. Callers build the
 * popup, call show with a parent view and set the listener.
 */
package cn.aldevia.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.aldevia.ui.wheel.WheelView;
import cn.aldevia.xwebkit.R;

import java.util.ArrayList;
import java.util.List;

public class CropSelectPopWin extends PopupWindow implements View.OnClickListener {
    private List<List<String>> datas;
    private final ArrayList<WheelView> wheelViews = new ArrayList<WheelView>();
    private final TextView tvCancel;
    private final TextView tvCamera;
    private final TextView tvPhoto;

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /**
     * Stays null until setOnSelectListener is called, and in that case a tap only closes the
     * popup.
     */
    private OnSelectListener onSelectListener=null;
    public interface OnSelectListener {

        /**
         * index is 0 for camera, 1 for photo and 2 for cancel, as sent from onClick.
         */
        public void OnSelect(int index);
    }
    public CropSelectPopWin(Context context) {
        this.datas = datas;
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.crop_wind_layout, null);
        // Being focusable and outside-touchable, with a background drawable set, lets a tap
        // outside the content close the popup.
        this.setOutsideTouchable(true);
        this.setContentView(view);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        // Semi-transparent black, in ARGB form.
        this.setBackgroundDrawable(new ColorDrawable(0xb0000000));
        this.setTouchable(true);
        // The views are looked up in the inflated layout, so these ids must exist in
        // crop_wind_layout.
        this.setAnimationStyle(R.style.AnimBottom);
        tvPhoto = view.findViewById(R.id.tv_photo);
        tvCamera = view.findViewById(R.id.tv_camera);
        tvCancel = view.findViewById(R.id.tv_cancel);
        tvCamera.setOnClickListener(this);
        tvPhoto.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
    }


    /**
     * When the popup is already visible it is dismissed first, so a repeated call places it again
     * over the given parent instead of leaving it where it was. Both paths anchor it to the bottom
     * with no offset.
     */
    public void show(View parent) {
        if (isShowing()) {
            this.dismiss();
            showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        } else {
            showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        }
    }

    @Override
    public void onClick(View v) {

        // Each case dismisses before it calls the listener, so the popup is already closed when
        // the listener reacts. Clicks from any other id do nothing.
        switch (v.getId()) {
            case R.id.tv_camera:
                dismiss();
                if (onSelectListener != null) {
                    onSelectListener.OnSelect(0);
                }
                break;
            case R.id.tv_photo:
                dismiss();
                if (onSelectListener != null) {
                    onSelectListener.OnSelect(1);
                }
                break;
            case R.id.tv_cancel:
                dismiss();
                if (onSelectListener != null) {
                    onSelectListener.OnSelect(2);
                }
                break;

        }
    }
}
