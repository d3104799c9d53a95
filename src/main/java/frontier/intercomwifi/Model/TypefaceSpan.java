/*
 * Applies one font from the app's assets to the span's text when the text is measured and when it
 * is drawn, so the line widths match the glyphs.
 */
package frontier.intercomwifi.Model;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Span that draws its text in a font file from assets/fonts, e.g. "Panton-Bold.otf".
 */
public class TypefaceSpan extends MetricAffectingSpan {
    private final Typeface typeface;

    public TypefaceSpan(Context context, String fontFileName) {
        // The typeface is built once per span and then reused for every measure and draw pass.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    private void apply(Paint paint) {
        paint.setTypeface(typeface);
    }
}
