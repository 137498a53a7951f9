/*
 * Backs a wheel with a list of strings that is held by reference, so later changes to the caller's
 * list show through.
 */
package cn.aldevia.ui.wheel;

import java.util.List;

/**
 * WheelAdapter over a list of strings.
 */
public class StringsWheelAdapter implements WheelAdapter {
    private final List<String> items;

    public StringsWheelAdapter(List<String> items) {
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.size();
    }

    @Override
    public String getItem(int index) {
        // An index outside the list gives null instead of throwing.
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    @Override
    public int getMaximumLength() {
        // Starts at -1, so an empty list reports -1; a null item would throw here.
        int max = -1;
        for (String item : items) {
            max = Math.max(max, item.length());
        }
        return max;
    }
}
