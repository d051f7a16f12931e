/*
 * Encodes text as a 400 by 400 QR code bitmap and can stamp a logo over its centre. ZXing returns
 * a black and white module matrix at the requested size. It is copied pixel by pixel into an ARGB
 * bitmap, and the logo is then drawn scaled into the middle square.
 */
package cn.talrolor.core.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public class QrCodeUtil {
    private static final int SIZE = 400;

    /**
     * 生成中间带logo的二维码（高容错，logo占五分之一）
     */
    public static Bitmap createQrCodeWithLogo(String content, Bitmap logo) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // Level H gives the most redundancy, so the code still decodes with its centre covered by
        // the logo.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            // Encoding failures come out as IllegalArgumentException, so callers see an unchecked
            // exception.
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        int[] pixels = new int[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++)
            for (int x = 0; x < SIZE; x++)
                pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
        if (logo != null) {
            // 400*2/5 = 160 and 400*3/5 = 240, so the logo is scaled into an 80 by 80 square, a
            // fifth of each side and 4% of the area.
            int start = SIZE * 2 / 5, end = SIZE * 3 / 5;
            new Canvas(bitmap).drawBitmap(logo, null, new Rect(start, start, end, end), null);
        }
        return bitmap;
    }
}
