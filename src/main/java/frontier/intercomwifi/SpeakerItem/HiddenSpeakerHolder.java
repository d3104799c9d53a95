/*
 * Caches the five views of one hidden-speaker row, found by ID once when the holder is created, so
 * that binding only sets their content.
 */
package frontier.intercomwifi.SpeakerItem;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import frontier.intercomwifi.R;
import frontier.intercomwifi.Utils;

class HiddenSpeakerHolder extends RecyclerView.ViewHolder {
    final RelativeLayout rlSpeaker;

    final ImageView ivIcon;
    final TextView tvTitle;
    final TextView tvModel;
    final ImageView ivUnseen;

    HiddenSpeakerHolder(@NonNull View itemView) {
        super(itemView);

        rlSpeaker = itemView.findViewById(R.id.hidden_speaker_item);
        ivIcon = itemView.findViewById(R.id.hidden_speaker_item_icon);
        tvTitle = itemView.findViewById(R.id.hidden_speaker_item_title);
        tvModel = itemView.findViewById(R.id.hidden_speaker_item_model);
        ivUnseen = itemView.findViewById(R.id.hidden_speaker_item_unseen);
        // Typefaces are applied once here, not per bind. The title and the model use two different
        // shared typefaces from Utils.
        tvTitle.setTypeface(Utils.regularPanton);
        tvModel.setTypeface(Utils.lightPanton);
    }
}
