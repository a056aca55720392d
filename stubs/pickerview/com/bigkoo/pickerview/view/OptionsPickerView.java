// Stand-in for Android-PickerView's OptionsPickerView: a bottom dialog with two wheels (a list and the sub-list of its chosen item).
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OptionsPickerView<T> {
    private final OptionsPickerBuilder options;
    private List<T> items1 = new ArrayList<>();
    private List<List<T>> items2 = new ArrayList<>();

    public OptionsPickerView(OptionsPickerBuilder builder) {
        options = builder;
    }

    public void setPicker(List<T> options1Items, List<List<T>> options2Items) {
        items1 = options1Items;
        items2 = options2Items;
    }

    /**
     * withAnim is ignored in this stub; the library animates the dialog in when it is true.
     */
    public void show(boolean withAnim) {
        final Dialog dialog = new Dialog(options.context);
        final NumberPicker first = new NumberPicker(options.context);
        final NumberPicker second = new NumberPicker(options.context);
        fill(first, items1, options.option1);
        fill(second, subList(first.getValue()), options.option2);
        first.setOnValueChangedListener((picker, oldVal, newVal) -> fill(second, subList(newVal), 0));

        TextView cancel = text("取消", options.cancelColor);
        cancel.setOnClickListener(v -> dialog.dismiss());
        TextView submit = text("确定", options.submitColor);
        submit.setOnClickListener(v -> {
            dialog.dismiss();
            // The third index is always 0 here, as this stub has only two wheels; the library
            // passes the third wheel's choice.
            options.listener.onOptionsSelect(first.getValue(), second.getValue(), 0, v);
        });
        TextView title = text(options.title, Color.BLACK);
        LinearLayout bar = new LinearLayout(options.context);
        bar.addView(cancel);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(submit);
        LinearLayout wheels = new LinearLayout(options.context);
        wheels.addView(first, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        wheels.addView(second, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout root = new LinearLayout(options.context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.addView(bar);
        root.addView(wheels);

        dialog.setContentView(root);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private List<T> subList(int index) {
        return index < items2.size() ? items2.get(index) : Collections.<T>emptyList();
    }

    private TextView text(String s, int color) {
        TextView view = new TextView(options.context);
        view.setText(s);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setPadding(40, 30, 40, 30);
        return view;
    }

    /** An empty list still shows one blank row, as NumberPicker needs one. */
    private static void fill(NumberPicker picker, List<?> items, int selected) {
        String[] shown = new String[Math.max(items.size(), 1)];
        for (int i = 0; i < shown.length; i++) shown[i] = i < items.size() ? String.valueOf(items.get(i)) : "";
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(shown.length - 1);
        picker.setDisplayedValues(shown);
        picker.setValue(Math.min(selected, shown.length - 1));
        picker.setWrapSelectorWheel(false);
    }
}
