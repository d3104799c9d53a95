/*
 * Caches the three views of one lang_item row and sets the Panton regular typeface on the label
 * and the edit field.
 */
package frontier.intercomwifi.LangItem;

import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import frontier.intercomwifi.R;
import frontier.intercomwifi.Utils;

class LangHolder extends RecyclerView.ViewHolder {
    final TextView tvEng;
    final EditText etLang;
    final CheckBox cbLang;
    /**
     * LangAdapter sets this on each bind so that the next bind can detach it before refilling the
     * row.
     */
    TextWatcher textWatcher;

    LangHolder(View itemView) {
        super(itemView);
        tvEng = itemView.findViewById(R.id.lang_item_eng);
        etLang = itemView.findViewById(R.id.lang_item_edit);
        cbLang = itemView.findViewById(R.id.lang_item_checkbox);

        tvEng.setTypeface(Utils.regularPanton);
        etLang.setTypeface(Utils.regularPanton);
    }
}
