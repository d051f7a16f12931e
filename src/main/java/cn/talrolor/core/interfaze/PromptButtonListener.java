/*
 * Click callback for one PromptButton; the button is passed in so one listener can branch on
 * getId().
 */
package cn.talrolor.core.interfaze;

import cn.talrolor.core.widget.PromptButton;

public interface PromptButtonListener {
    void onClick(PromptButton button);
}
