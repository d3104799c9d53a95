// Stand-in for the Toasty library: a Toast whose text sits on a rounded background of the given
// tint colour (the icon arguments are accepted and not drawn).
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

public class Toasty {

    public static Toast custom(Context context, int message, Drawable icon, int tintColorRes,
                               int duration, boolean withIcon, boolean shouldTint) {
        return custom(context, context.getString(message), icon,
                ContextCompat.getColor(context, tintColorRes), Color.WHITE, duration, withIcon, shouldTint);
    }

    public static Toast custom(Context context, CharSequence message, Drawable icon, int tintColor,
                               int textColor, int duration, boolean withIcon, boolean shouldTint) {
        // makeText keeps the text where the platform (and Robolectric's ShadowToast) reads it.
        Toast toast = Toast.makeText(context, message, duration);
        float dp = context.getResources().getDisplayMetrics().density;
        TextView view = new TextView(context);
        view.setText(message);
        view.setTextColor(textColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setPadding((int) (24 * dp), (int) (12 * dp), (int) (24 * dp), (int) (12 * dp));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(24 * dp);
        background.setColor(shouldTint ? tintColor : Color.DKGRAY);
        view.setBackground(background);
        toast.setView(view);
        return toast;
    }
}
