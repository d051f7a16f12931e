/*
 * Draws a bottom option sheet over the current activity's content without a Dialog window.
 * showAlertSheet builds a white vertical list of an optional title, the buttons and the cancel
 * button, puts it at the bottom of a full-screen shade and adds it to the activity. A click on a
 * button removes the sheet and then calls that button's listener; sheet holds the shown view, and
 * null means nothing is shown.
 */
package cn.talrolor.core.widget;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 盖在页面上的底部选项框：点击按钮后关闭并回调按钮的监听
 */
public class PromptDialog {
    private final Activity activity;
    private View sheet;

    public PromptDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * @param cancelable 点击选项框外的区域是否等同于点击取消
     */
    public void showAlertSheet(String title, boolean cancelable, PromptButton cancel, PromptButton... buttons) {
        // Only one sheet is shown at a time: any earlier one is removed first.
        dismiss();
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        // A clickable list takes taps on its blank areas, so they don't fall through to the shade
        // and count as cancel.
        list.setClickable(true);
        if (!TextUtils.isEmpty(title))
            list.addView(textView(title, Color.GRAY));
        for (PromptButton button : buttons)
            list.addView(button(button));
        // Cancel is always last and must not be null, since its text is read here.
        list.addView(button(cancel));

        FrameLayout shade = new FrameLayout(activity);
        // Half-transparent black over the page.
        shade.setBackgroundColor(0x80000000);
        if (cancelable)
            shade.setOnClickListener(v -> click(cancel));
        shade.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        activity.addContentView(shade, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        sheet = shade;
    }

    private TextView button(PromptButton button) {
        TextView view = textView(button.text, button.textColor);
        view.setOnClickListener(v -> click(button));
        return view;
    }

    private TextView textView(String text, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(color);
        // Text size is in sp and padding in pixels.
        view.setTextSize(18);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, 40, 0, 40);
        return view;
    }

    private void click(PromptButton button) {
        // Dismissing before the listener lets the listener open a new sheet without it being
        // removed straight away.
        dismiss();
        button.listener.onClick(button);
    }

    public boolean isShowing() {
        return sheet != null;
    }

    public void dismiss() {
        // Safe to call repeatedly; a second call finds sheet null.
        if (sheet != null) {
            ((ViewGroup) sheet.getParent()).removeView(sheet);
            sheet = null;
        }
    }
}
