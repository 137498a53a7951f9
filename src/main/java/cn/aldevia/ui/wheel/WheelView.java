/*
 * Draws a vertical wheel of adapter items. onMeasure sizes it to visibleItems rows of twice the
 * text size, and onDraw writes the rows around currentItem centred on the middle line, with the
 * current item in black and the others in grey. onTouchEvent turns drag distance into whole-row
 * steps that go through setCurrentItem. That method is the one place that wraps or clamps the
 * index, so dragging and programmatic selection obey the same cyclic rule. Nothing reports a
 * change, so callers read getCurrentItem.
 */
package cn.aldevia.ui.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the adapter's items around the current one, the current one in the middle line; dragging
 * up or down moves the current item one step per line height, wrapping around when cyclic.
 */
public class WheelView extends View {
    private WheelAdapter adapter;
    private boolean cyclic;
    /**
     * The draw loop runs from -count/2 to count/2, so 4 draws 5 rows while measuring only 4; odd
     * counts draw the same number of rows above and below.
     */
    private int visibleItems = 5;
    private int currentItem;
    /**
     * Y position from which the last whole step was taken; drag shorter than one row is carried
     * over to the next move.
     */
    private float lastY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WheelView(Context context) {
        super(context);
        paint.setTextAlign(Paint.Align.CENTER);
        // Eighteen density-independent pixels, for example 36 px at density 2; the row height is
        // derived from this size.
        paint.setTextSize(18 * getResources().getDisplayMetrics().density);
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        // The count changes the measured height, so a layout is requested and not just a redraw.
        requestLayout();
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // Resets the selection so that an old index cannot point past the end of the new adapter.
        currentItem = 0;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Out-of-range indexes wrap when cyclic and are clamped to the ends otherwise.
     */
    public void setCurrentItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        // With no items the call is ignored and currentItem keeps its old value.
        if (count == 0) {
            return;
        }
        if (cyclic) {
            // The double modulo handles negative values: -1 with 5 items gives ((-1 % 5) + 5) % 5
            // = 4.
            index = ((index % count) + count) % count;
        } else {
            index = Math.max(0, Math.min(count - 1, index));
        }
        currentItem = index;
        invalidate();
    }

    private float itemHeight() {
        // Measuring, drawing and touch all use this one row height, which keeps them in step.
        return paint.getTextSize() * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is rows times row height, resolved against the parent's limits; width comes from
        // the spec alone.
        int height = (int) (itemHeight() * visibleItems);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        float h = itemHeight();
        float middle = getHeight() / 2f;
        // i is the offset from the current item, and i == 0 is the middle row.
        for (int i = -visibleItems / 2; i <= visibleItems / 2; i++) {
            int index = currentItem + i;
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
            // The baseline is moved down by a third of the text size so the text sits near the
            // row's centre line.
            canvas.drawText(adapter.getItem(index), getWidth() / 2f, middle + i * h + paint.getTextSize() / 3, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_CANCEL and any other action fall through to super.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Dragging up gives positive steps and moves forward; the cast truncates, so 90 px
                // with 40 px rows gives 2 steps, lastY moves 80 px and 10 px carry over.
                int steps = (int) ((lastY - event.getY()) / itemHeight());
                if (steps != 0) {
                    lastY -= steps * itemHeight();
                    setCurrentItem(currentItem + steps);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
