/*
 * Renders a short text badge as a square bitmap. The badge text comes from
 * SignificantLetters.getTwoLetters, and generate draws it in black, bold, anti-aliased type at
 * half the image size, centred on a transparent ARGB_8888 canvas.
 */
package org.hr.verc.icongenerator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class IconGenerator {
    public static Bitmap generate(String text, int imageSize, int templatePosition, String templateLabel){
        String finalText = SignificantLetters.getTwoLetters(text, templatePosition, templateLabel);

        Rect bounds = new Rect();
        Paint textPaint = new Paint();
        textPaint.setTextSize(imageSize/2f);
        textPaint.setColor(Color.BLACK);
        textPaint.setDither(true);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.create("Arial", Typeface.BOLD));
        textPaint.getTextBounds(finalText, 0, finalText.length(), bounds);

        Bitmap bm = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);

        // Centring uses the measured glyph bounds. For example, a 52-pixel image with bounds left
        // 2 and width 30 gives x = 26 - 15 - 2 = 9. With bounds height 20 and bottom 0, y = 26 +
        // 10 - 0 = 36 is the baseline.
        canvas.drawText(finalText,
                canvas.getWidth() / 2f - bounds.width() / 2f - bounds.left,
                canvas.getHeight() / 2f + bounds.height() / 2f - bounds.bottom,
                textPaint);

        return bm;
    }
}
