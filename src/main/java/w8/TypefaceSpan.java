package w8;

import android.graphics.Typeface;
import android.text.TextPaint;

/**
 * A typeface span that draws with a given Typeface, such as one loaded from the app's assets.
 */
public class TypefaceSpan extends android.text.style.TypefaceSpan {
    private final Typeface typeface;

    public TypefaceSpan(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // Measuring and drawing use the same typeface, so measured widths match drawn text. The
        // family goes only to the superclass.
        paint.setTypeface(typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
