/*
 * Immutable EventBus message; the keys posted here are "Alipay", "Wxpay" and "WXLogin".
 */
package cn.talrolor.core.utils;

/**
 * EventBus消息：key区分消息类型，msg为内容
 */
public class MyEvent {
    private final String key;
    private final String msg;

    public MyEvent(String key, String msg) {
        this.key = key;
        this.msg = msg;
    }

    public String getKey() {
        return key;
    }

    public String getMsg() {
        return msg;
    }
}
