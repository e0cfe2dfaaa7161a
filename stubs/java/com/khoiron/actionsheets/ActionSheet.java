// Replacement for the ActionSheets library: a bottom sheet dialog with a title, one row per item and a cancel row; written from the app's callers, not the real library.
package com.khoiron.actionsheets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.khoiron.actionsheets.callback.ActionSheetCallBack;

import java.util.ArrayList;

public class ActionSheet {
    private final Context context;
    private final ArrayList<String> items;
    private String title;
    private String cancelTitle = "Cancel";
    private int colorTitle = Color.GRAY;
    private int colorCancel = Color.RED;
    private int colorData = Color.BLUE;
    private int colorBackground = Color.WHITE;

    public ActionSheet(Context context, ArrayList<String> items) {
        this.context = context;
        this.items = items;
    }

    public ActionSheet setTitle(String title) { this.title = title; return this; }

    public ActionSheet setCancelTitle(String title) { cancelTitle = title; return this; }

    public ActionSheet setColorTitleCancel(int color) { colorCancel = color; return this; }

    public ActionSheet setColorTitle(int color) { colorTitle = color; return this; }

    public ActionSheet setColorData(int color) { colorData = color; return this; }

    public ActionSheet setColorBackground(int color) { colorBackground = color; return this; }

    /** Shows the sheet; a tap on a row closes it and calls back with the row's text and index. */
    public void create(final ActionSheetCallBack callBack) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(colorBackground);
        if (title != null && !title.isEmpty()) root.addView(row(title, colorTitle, 14));
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < items.size(); i++) {
            final String item = items.get(i);
            final int index = i;
            TextView row = row(item, colorData, 18);
            row.setOnClickListener(v -> {
                dialog.dismiss();
                if (callBack != null) callBack.data(item, index);
            });
            list.addView(row);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView cancel = row(cancelTitle, colorCancel, 18);
        cancel.setOnClickListener(v -> dialog.cancel());
        root.addView(cancel);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
        dialog.show();
    }

    private TextView row(String text, int color, int sp) {
        TextView v = new TextView(context);
        v.setText(text);
        v.setTextColor(color);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        v.setGravity(Gravity.CENTER);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        v.setPadding(pad, pad, pad, pad);
        return v;
    }
}
