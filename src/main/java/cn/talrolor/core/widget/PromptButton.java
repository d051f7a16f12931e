/*
 * One option of a PromptDialog: an id, a label, a click listener and a text colour the dialog
 * reads directly.
 */
package cn.talrolor.core.widget;

import android.graphics.Color;

import cn.talrolor.core.interfaze.PromptButtonListener;

/**
 * 底部选项框中的一个按钮
 */
public class PromptButton {
    private final int id;
    final String text;
    final PromptButtonListener listener;
    /**
     * Black unless setTextColor is called before the dialog is shown; a later change does not
     * affect views already built.
     */
    int textColor = Color.BLACK;

    public PromptButton(int id, String text, PromptButtonListener listener) {
        this.id = id;
        this.text = text;
        this.listener = listener;
    }

    public int getId() {
        return id;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
