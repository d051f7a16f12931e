/*
 * Sets up shared NFC dispatch state for one activity and reads either the first text record or the
 * ID from a tag intent. The constructor writes the device adapter, a pending intent that returns
 * to the same activity, three intent filters and a tech list into static fields. It must run
 * before those fields are read, and a second construction replaces them for every caller. The two
 * static readers need no instance and only parse the extras of the intent they are given.
 */
package cn.talrolor.core.NFC;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;

import java.nio.charset.StandardCharsets;

public class NFCUtils {
    /**
     * 设备不支持NFC时为null
     */
    public static NfcAdapter mNfcAdapter;
    public static PendingIntent mPendingIntent;
    public static IntentFilter[] mIntentFilter;
    public static String[][] mTechList;

    public NFCUtils(Activity activity) {
        mNfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        //标签交给当前页面的onNewIntent处理
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_MUTABLE lets the system add the tag extras to this intent when it fires.
        mPendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
        mIntentFilter = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED),
                new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};
        // Each inner array is one alternative, so a tag matches if it offers Ndef or if it offers
        // NfcA.
        mTechList = new String[][]{{Ndef.class.getName()}, {NfcA.class.getName()}};
    }

    /**
     * 读取标签第一条NDEF文本记录
     */
    public static String readNFCFromTag(Intent intent) {
        // The intent must carry at least one NDEF message with at least one record, or the
        // indexing throws; only the first record of the first message is read.
        NdefMessage message = (NdefMessage) intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)[0];
        byte[] payload = message.getRecords()[0].getPayload();
        //首字节：最高位为编码，低6位为语言代码长度
        int languageLength = payload[0] & 0x3F;
        // Example: a status byte of 0x02 with language "en" gives a length of 2, so the text
        // starts at index 3 and is read as UTF-8 because bit 7 is clear.
        return new String(payload, 1 + languageLength, payload.length - 1 - languageLength,
                (payload[0] & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16);
    }

    /**
     * 读取标签ID（十六进制）
     */
    public static String readNFCId(Intent intent) {
        StringBuilder id = new StringBuilder();
        // Formatter adds 256 to a negative byte, so each byte gives exactly two uppercase digits:
        // bytes 0x04 and 0xA2 give "04A2".
        for (byte b : intent.getByteArrayExtra(NfcAdapter.EXTRA_ID))
            id.append(String.format("%02X", b));
        return id.toString();
    }
}
