// Stand-in for SiriView's DrawView: a few sine waves across the view whose height follows the
// latest microphone amplitude (0 to 32767, as MediaRecorder.getMaxAmplitude gives); each new
// amplitude moves the waves on a step.
package com.am.siriview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class DrawView extends View {
    private static final float FULL_SCALE = 32767f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float level;
    private float phase;

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setMaxAmplitude(float amplitude) {
        // Rises at once and falls back gently, so the wave does not flicker between samples.
        float target = Math.min(1f, Math.max(0f, amplitude / FULL_SCALE));
        level = target > level ? target : level * 0.8f + target * 0.2f;
        phase += 0.4f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0)
            return;
        float mid = h / 2f;
        // A flat line in silence; the loudest input reaches nearly the view's edges.
        float height = Math.max(0.02f, level) * (mid - paint.getStrokeWidth());
        int[] colors = {Color.rgb(0x21, 0x96, 0xF3), Color.rgb(0x00, 0xBC, 0xD4), Color.rgb(0x9C, 0x27, 0xB0)};
        for (int wave = 0; wave < colors.length; wave++) {
            float scale = 1f - wave * 0.3f;
            path.reset();
            for (int x = 0; x <= w; x += 4) {
                float t = (float) x / w;
                // The envelope keeps both ends at the centre line.
                float envelope = (float) Math.sin(Math.PI * t);
                float y = mid + height * scale * envelope
                        * (float) Math.sin(2 * Math.PI * (1.5f + wave * 0.5f) * t + phase * (1 + wave * 0.3f));
                if (x == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            paint.setColor(colors[wave]);
            canvas.drawPath(path, paint);
        }
    }
}
