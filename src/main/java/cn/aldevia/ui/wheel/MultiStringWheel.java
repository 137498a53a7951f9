/*
 * Shows a bottom popup with one cyclic wheel per column of strings and reports the user's choice.
 * The constructor builds a wheel for each inner list of datas, keeping wheelViews and datas
 * parallel by index. Done dismisses and sends each column's selected string and index to the
 * listener, while Cancel dismisses and calls onCancel.
 */
package cn.aldevia.ui.wheel;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.aldevia.xwebkit.R;

import java.util.ArrayList;
import java.util.List;

public class MultiStringWheel extends PopupWindow implements View.OnClickListener {

    private OnSelectListener onSelectListener = null;
    /**
     * Entry i is the wheel built from datas entry i; onClick relies on this pairing to look up
     * values.
     */
    private final ArrayList<WheelView> wheelViews = new ArrayList<>();
    private final TextView tvCancel;
    private final TextView tvTitle;
    private final TextView tvDone;

    /**
     * This is the same list the caller passed, not a copy, so later changes to it alter what Done
     * reports.
     */
    private List<List<String>> datas;

    public MultiStringWheel(Context context, String title, List<List<String>> datas, List<Double> selectRow) {
        this.datas = datas;
        View view = LayoutInflater.from(context).inflate(R.layout.popselect_time_wind_layout, null);
        setOutsideTouchable(true);

        this.setContentView(view);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setBackgroundDrawable(new ColorDrawable(0xb0000000));
        this.setTouchable(true);
        this.setAnimationStyle(R.style.AnimBottom);

        tvCancel = view.findViewById(R.id.tv_cancel);
        tvTitle = view.findViewById(R.id.tv_title);
        tvDone = view.findViewById(R.id.tv_done);

        tvCancel.setOnClickListener(this);
        tvDone.setOnClickListener(this);
        tvTitle.setText(title);

        LinearLayout linearLayout = view.findViewById(R.id.ll_wheelview);

        for (int i = 0; i < datas.size(); i++) {
            List<String> data = datas.get(i);
            WheelView wheelView = new WheelView(context);
            // Zero width with weight 1 splits the row equally, so three columns each take a third.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            wheelView.setLayoutParams(params);
            wheelView.setCyclic(true);
            wheelView.setVisibleItems(5);//设置显示行数
            wheelView.setAdapter(new StringsWheelAdapter(data));
            wheelView.setVisibility(View.VISIBLE);
            linearLayout.addView(wheelView);
            wheelViews.add(wheelView);
            // selectRow may be shorter than datas; columns without an entry keep the wheel's
            // default item. Values are truncated, so 2.7 selects item 2.
            if (selectRow.size() > i) {
                int select = selectRow.get(i).intValue();
                wheelView.setCurrentItem(select);
            }
        }
    }

    public void show(View parent) {
        // When the popup is already showing, it is dismissed first so it is shown again at the
        // bottom of the given parent.
        if (this.isShowing()) {
            this.dismiss();
            this.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        } else {
            this.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                dismiss();
                if (onSelectListener != null) {
                    onSelectListener.onCancel();
                }
                break;
            case R.id.tv_done:
                // Dismissal happens whether or not a listener is set.
                dismiss();
                if (onSelectListener != null) {
                    List<String> itemValues = new ArrayList<String>();
                    List<Integer> itemSelects = new ArrayList<Integer>();
                    for (int i = 0; i < wheelViews.size(); i++) {
                        itemSelects.add(wheelViews.get(i).getCurrentItem());
                        // The current item indexes that column's list, so a column ["a","b","c"]
                        // on item 1 reports "b" and 1.
                        itemValues.add(datas.get(i).get(wheelViews.get(i).getCurrentItem()));
                    }
                    onSelectListener.onDone(itemValues, itemSelects);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Passing null leaves both buttons only dismissing the popup.
     */
    public void setOnSelectListener(OnSelectListener listener) {
        this.onSelectListener = listener;
    }

    public interface OnSelectListener {
        void onCancel();

        void onDone(List<String> itemValues, List<Integer> itemSelects);
    }

}
