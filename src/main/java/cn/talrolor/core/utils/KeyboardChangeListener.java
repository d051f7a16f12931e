package cn.talrolor.core.utils;

/**
 * 软键盘弹出 / 收起的监听（MainActivity中仅声明字段，尚未使用）
 */
public class KeyboardChangeListener {
}
