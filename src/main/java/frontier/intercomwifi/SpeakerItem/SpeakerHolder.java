/*
 * Caches the six views of one speaker row, found by ID once when the holder is created, so the
 * adapter only sets their content and listeners.
 */
package frontier.intercomwifi.SpeakerItem;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import frontier.intercomwifi.R;
import frontier.intercomwifi.Utils;

class SpeakerHolder extends RecyclerView.ViewHolder {
    final RelativeLayout rlSpeaker;

    final ImageButton ibIcon;
    final Button bnTitle;
    final ImageButton ibMark;
    final TextView tvModel;
    final ImageButton ibSettings;

    SpeakerHolder(@NonNull View itemView) {
        super(itemView);

        rlSpeaker = itemView.findViewById(R.id.speaker_item);
        ibIcon = itemView.findViewById(R.id.speaker_item_icon);
        bnTitle = itemView.findViewById(R.id.speaker_item_title);
        ibMark = itemView.findViewById(R.id.speaker_item_mark);
        tvModel = itemView.findViewById(R.id.speaker_item_model);
        ibSettings = itemView.findViewById(R.id.speaker_item_settings);
        // Typefaces are set once per holder because they never change between binds. The title
        // button uses the regular typeface and the model text uses the light one.
        bnTitle.setTypeface(Utils.regularPanton);
        tvModel.setTypeface(Utils.lightPanton);
    }
}
