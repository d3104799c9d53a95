// Stand-in for Android Simple Tooltip's SimpleTooltip: a PopupWindow holding a coloured text with a
// small arrow, placed on the given side of its anchor; a touch inside it can dismiss it, and the
// dismiss listener is told once.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Builds a PopupWindow holding a text and a path-drawn arrow, places it beside the anchor when
 * shown, and tells the dismiss listener only the first time it is dismissed. Unlike the library,
 * it never dismisses on a touch outside the tooltip.
 */
public class SimpleTooltip {
    private final Builder builder;
    private final PopupWindow popup;
    private final int side;
    private boolean dismissed;

    private SimpleTooltip(Builder b) {
        builder = b;
        Context context = b.context;
        side = Gravity.getAbsoluteGravity(b.gravity, b.anchorView.getLayoutDirection());
        float dp = context.getResources().getDisplayMetrics().density;
        int arrow = (int) (10 * dp);

        TextView text = new TextView(context);
        text.setText(b.textRes);
        text.setTextColor(b.textColor);
        text.setPadding((int) (12 * dp), (int) (8 * dp), (int) (12 * dp), (int) (8 * dp));
        GradientDrawable background = new GradientDrawable();
        background.setColor(b.backgroundColor);
        background.setCornerRadius(6 * dp);
        text.setBackground(background);

        // The arrow points from the tooltip back at the anchor.
        boolean vertical = side == Gravity.TOP || side == Gravity.BOTTOM;
        Path path = new Path();
        if (side == Gravity.BOTTOM) { path.moveTo(0, 1); path.lineTo(0.5f, 0); path.lineTo(1, 1); }
        else if (side == Gravity.TOP) { path.moveTo(0, 0); path.lineTo(0.5f, 1); path.lineTo(1, 0); }
        else if (side == Gravity.LEFT) { path.moveTo(0, 0); path.lineTo(1, 0.5f); path.lineTo(0, 1); }
        else { path.moveTo(1, 0); path.lineTo(0, 0.5f); path.lineTo(1, 1); }
        path.close();
        ShapeDrawable arrowShape = new ShapeDrawable(new PathShape(path, 1, 1));
        arrowShape.getPaint().setColor(b.arrowColor);
        View arrowView = new View(context);
        arrowView.setBackground(arrowShape);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER);
        boolean arrowFirst = side == Gravity.BOTTOM || side == Gravity.RIGHT;
        int wrap = LinearLayout.LayoutParams.WRAP_CONTENT;
        content.addView(arrowFirst ? arrowView : text, arrowFirst ? arrow : wrap, arrowFirst ? arrow : wrap);
        content.addView(arrowFirst ? text : arrowView, arrowFirst ? wrap : arrow, arrowFirst ? wrap : arrow);
        if (b.dismissOnInsideTouch)
            content.setOnClickListener(v -> dismiss());

        popup = new PopupWindow(content, wrap, wrap);
        popup.setBackgroundDrawable(new ColorDrawable(0));
        // With outside touch off and no outside-touch handling, only dismiss() or an enabled
        // inside touch closes the tooltip, whereas the library dismisses on an outside touch by
        // default.
        popup.setOutsideTouchable(false);
        popup.setOnDismissListener(() -> {
            if (!dismissed) {
                dismissed = true;
                if (builder.onDismissListener != null)
                    builder.onDismissListener.onDismiss(this);
            }
        });
    }

    /** Shows the tooltip beside its anchor; does nothing once the anchor has left its window. */
    public void show() {
        View anchor = builder.anchorView;
        if (dismissed || anchor.getWindowToken() == null)
            return;
        View content = popup.getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int w = content.getMeasuredWidth(), h = content.getMeasuredHeight();
        int[] at = new int[2];
        anchor.getLocationOnScreen(at);
        int x = at[0] + (anchor.getWidth() - w) / 2, y = at[1] + (anchor.getHeight() - h) / 2;
        if (side == Gravity.TOP) y = at[1] - h;
        else if (side == Gravity.BOTTOM) y = at[1] + anchor.getHeight();
        else if (side == Gravity.LEFT) x = at[0] - w;
        else x = at[0] + anchor.getWidth();
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, Math.max(0, x), Math.max(0, y));
    }

    public void dismiss() {
        popup.dismiss();
    }

    public interface OnDismissListener {
        void onDismiss(SimpleTooltip tooltip);
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        /**
         * Colours that are never set stay 0 and draw fully transparent, whereas the library falls
         * back to its own default colours.
         */
        private int textRes, gravity = Gravity.BOTTOM, arrowColor, backgroundColor, textColor;
        private boolean dismissOnInsideTouch;
        private OnDismissListener onDismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View view) {
            anchorView = view;
            return this;
        }

        public Builder text(int textRes) {
            this.textRes = textRes;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder arrowColor(int color) {
            arrowColor = color;
            return this;
        }

        public Builder backgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder textColor(int color) {
            textColor = color;
            return this;
        }

        public Builder dismissOnInsideTouch(boolean dismiss) {
            dismissOnInsideTouch = dismiss;
            return this;
        }

        public Builder onDismissListener(OnDismissListener listener) {
            onDismissListener = listener;
            return this;
        }

        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
