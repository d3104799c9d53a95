/*
 * Lists each entry of Utils.curLangTrans as an editable row, taking keys in the map's iteration
 * order. A row is editable only while Utils.checkedTrans holds its position. A TextWatcher created
 * on each bind copies typed text back into curLangTrans, and unchecking a row restores its value
 * from Utils.langTrans.
 */
package frontier.intercomwifi.LangItem;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import frontier.intercomwifi.R;
import frontier.intercomwifi.Utils;

import java.util.Objects;

public class LangAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @Override
    public int getItemCount() {
        return Utils.curLangTrans.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same lang_item layout, so one view type is enough.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new LangHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.lang_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LangHolder langHolder = (LangHolder) holder;
        TextView tvEng = langHolder.tvEng;
        EditText etLang = langHolder.etLang;
        CheckBox cbLang = langHolder.cbLang;

        // A recycled holder still carries the watcher bound to its previous row
        if (langHolder.textWatcher != null) {
            // Otherwise the setText below would fire the old watcher, which would write this row's
            // text under the previous row's key.
            etLang.removeTextChangedListener(langHolder.textWatcher);
        }

        // The position indexes the key set's iteration order, which is turned into an array again
        // on every bind.
        String key = (String) Utils.curLangTrans.keySet().toArray()[position];

        tvEng.setText(key);
        etLang.setText(Utils.curLangTrans.get(key));

        if (Utils.checkedTrans.containsKey(position)) {
            cbLang.setChecked(true);
            etLang.setEnabled(true);
        } else {
            cbLang.setChecked(false);
            etLang.setEnabled(false);
        }

        // The watcher is added only after the row is filled, so setting the initial text writes
        // nothing back.
        langHolder.textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (etLang.isEnabled() && Utils.checkedTrans.containsKey(position)) {
                    if (!Objects.equals(Utils.curLangTrans.get(key), s.toString())) {
                        Utils.curLangTrans.put(key, s.toString());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        };
        etLang.addTextChangedListener(langHolder.textWatcher);

        cbLang.setOnClickListener(v -> {
            if (cbLang.isChecked()) {
                etLang.setEnabled(true);
                // Takes the langTrans value at the same position, so both maps must list their
                // entries in matching order.
                Utils.checkedTrans.put(position, (String) Utils.langTrans.values().toArray()[position]);
            } else {
                // The field is disabled and the position unchecked before setText, so the watcher
                // ignores the restored text, which is already put into curLangTrans directly.
                etLang.setEnabled(false);
                Utils.checkedTrans.remove(Integer.valueOf(position));
                Utils.curLangTrans.put(key, Utils.langTrans.get(key));
                etLang.setText(Utils.langTrans.get(key));
            }
        });
    }
}
