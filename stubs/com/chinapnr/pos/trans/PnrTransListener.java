/*
 * Stand-in for HuiFu's POS payment SDK (com.chinapnr.pos.trans), which no registry serves.
 * Only what the app calls; see PnrService.
 */
package com.chinapnr.pos.trans;

public interface PnrTransListener {
    /**
     * @param result the transaction result as a json string
     */
    void onResult(String result);
}
