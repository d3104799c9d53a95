/*
 * Holds the single title view of a tip row and gives it the shared regular typeface once, when the
 * holder is created.
 */
package frontier.intercomwifi.TipItem;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import frontier.intercomwifi.R;
import frontier.intercomwifi.Utils;

class TipHolder extends RecyclerView.ViewHolder {
    final TextView tvTitle;

    TipHolder(@NonNull View itemView) {
        super(itemView);
        // The tip layout must contain a view with this ID, or the next line's setTypeface call
        // throws.
        tvTitle = itemView.findViewById(R.id.option_item_title);
        tvTitle.setTypeface(Utils.regularPanton);
    }
}
