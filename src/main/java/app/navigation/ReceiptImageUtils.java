/*
 * Turns receipt bitmaps into a monochrome raster byte stream. Images can be decoded from Base64,
 * widened with white space, and packed one bit per pixel after an eight-byte header.
 * createRasterHeader sizes the whole output and writes the header, and toRasterBytes fills the
 * body from offset 8.
 */
package app.navigation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;

public abstract class ReceiptImageUtils {
    
    public static Bitmap padBottom(Bitmap src, int pad) {
        // The canvas is filled white before the source is drawn at the top, so the extra rows at
        // the bottom come out white.
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight() + pad, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(src, 0f, 0f, null);
    
        return result;
    }

    public static Bitmap padRight(Bitmap src, int pad) {
        Bitmap result = Bitmap.createBitmap(src.getWidth() + pad, src.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        // The source is drawn shifted right by pad, so the added white columns lie along its left
        // edge.
        canvas.drawBitmap(src, pad, 0f, null);
    
        return result;
    }

    /**
     * Each row becomes ceil(w/8) bytes, with the leftmost pixel in the highest bit. A pixel is 0
     * when red, green and blue all exceed 160, else 1; alpha is ignored, so transparent black
     * counts as dark. A 10-pixel-wide row uses 2 bytes, and the last six bits of the second byte
     * are zero.
     */
    public static byte[] toRasterBytes(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
    
        byte[] result = createRasterHeader((int) Math.ceil(w / 8f), h);

        int offset = 8;
    
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x += 8) {
                StringBuilder line = new StringBuilder();
    
                for (int i = 0; i < 8; i++) {
                    if (x + i < w) {
                        int color = bitmap.getPixel(x + i, y);
                        
                        if (Color.red(color) > 160 && Color.green(color) > 160 && Color.blue(color) > 160) {
                            line.append("0");
                        } else {
                            line.append("1");
                        }
                    } else {
                        line.append("0");
                    }
                }
                
                // A string like "10000000" parses to 128, which the byte cast stores as -128.
                result[offset++] = (byte) Integer.parseInt(line.toString(), 2);
            }
        }
    
        return result;
    }

    public static byte[] createRasterHeader(int width, int height) {
        // Width in bytes and height in rows are each stored as two bytes, low byte first; a width
        // of 300 gives 44 then 1. Values above 65535 don't fit.
        int widthMsb = width / 256;
        int heightMsb = height / 256;
        int widthLsb = width - widthMsb * 256;
        int heightLsb = height - heightMsb * 256;

        byte[] header = new byte[] {
            0x1d, 0x76, 0x30, 0x0, (byte) widthLsb, (byte) widthMsb, (byte) heightLsb, (byte) heightMsb
        };

        // Body bytes start at zero, and toRasterBytes overwrites them row by row.
        byte[] result = new byte[width * height + 8];
        System.arraycopy(header, 0, result, 0, header.length);

        return result;
    }

    public static Bitmap decodeBase64Bitmap(String data) {
        // Flag 0 is Base64.DEFAULT; BitmapFactory returns null when the bytes aren't a decodable
        // image.
        byte[] decodedBytes = Base64.decode(data, 0);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }
    
}
