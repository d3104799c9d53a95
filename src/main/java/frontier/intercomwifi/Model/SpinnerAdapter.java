/*
 * Styles an ArrayAdapter's string rows for a Spinner. The closed selection and the drop-down rows
 * both get the Panton regular typeface and the large text size, and only the closed selection is
 * drawn in blue.
 */
package frontier.intercomwifi.Model;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import frontier.intercomwifi.R;
import frontier.intercomwifi.Utils;

import java.util.List;

public class SpinnerAdapter extends ArrayAdapter<String> {
    public SpinnerAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        // The cast needs the root view of the given layout resource to be a TextView.
        TextView textView = (TextView) super.getView(position, convertView, parent);
        textView.setTypeface(Utils.regularPanton);
        textView.setTextColor(Color.parseColor("#007AFF"));
        // getDimension already returns pixels, so the size is set in PX units to avoid scaling it
        // a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.text_big_size));
        return textView;
    }

    @Override
    public View getDropDownView (int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
        textView.setTypeface(Utils.regularPanton);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.text_big_size));
        return textView;
    }
}
