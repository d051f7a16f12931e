/*
 * Stand-in for HuiFu's POS payment SDK (com.chinapnr.pos.trans), which no registry serves and
 * which needs HuiFu's POS terminal. It takes no payment: doTrans answers the order it was given
 * as unpaid (responseCode "TF"), on the main thread. Only a test's own call of
 * setResponseCode can make it answer otherwise.
 */
package com.chinapnr.pos.trans;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class PnrService {
    private static final PnrService instance = new PnrService();
    private static String responseCode = "TF";

    public static PnrService getInstance(Context context) {
        return instance;
    }

    /**
     * For tests only: the responseCode that the following transactions answer.
     */
    public static void setResponseCode(String code) {
        responseCode = code;
    }

    public void doTrans(String json, PnrTransListener listener) {
        JSONObject result = JSON.parseObject(json);
        result.put("responseCode", responseCode);
        new Handler(Looper.getMainLooper()).post(() -> listener.onResult(result.toJSONString()));
    }
}
