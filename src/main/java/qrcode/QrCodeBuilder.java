package qrcode;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a text (an invite link) as a QR code bitmap: QrCodeBuilder.create(text).size(w, h)
 * .colors(dark, light).build(). The encoding is ZXing's; build() returns null when the text can't
 * be encoded.
 */
public class QrCodeBuilder {

    private final String text;
    private int width = 240;
    private int height = 240;
    private int darkColor = 0xFF000000;
    private int lightColor = 0xFFFFFFFF;

    private QrCodeBuilder(String text) {
        this.text = text;
    }

    public static QrCodeBuilder create(String text) {
        return new QrCodeBuilder(text);
    }

    public QrCodeBuilder size(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public QrCodeBuilder colors(int darkColor, int lightColor) {
        this.darkColor = darkColor;
        this.lightColor = lightColor;
        return this;
    }

    public Bitmap build() {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? darkColor : lightColor;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        }
    }
}
