/*
 * Lists each ID in Utils.hiddenSpeakers as a row and looks it up in Utils.allSpeakers to get its
 * name and model. Each row lets the user toggle that ID in and out of shownSpeakers. A tap changes
 * the set, then updateData rebinds every row so each seen/unseen icon matches the set. An ID with
 * no entry in allSpeakers still counts as an item, but its row is collapsed to zero size.
 */
package frontier.intercomwifi.SpeakerItem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import frontier.intercomwifi.Activity.MainActivity;
import frontier.intercomwifi.R;
import frontier.intercomwifi.Speaker.Speaker;
import frontier.intercomwifi.Utils;

import java.util.ArrayList;
import java.util.List;

public class HiddenSpeakerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public MainActivity activity;

    /**
     * IDs the user has marked to show again. The set starts empty, so every row first shows the
     * unseen icon. The click toggle adds an ID only when it is absent, so no duplicates build up.
     */
    public List<String> shownSpeakers = new ArrayList<>();

    public HiddenSpeakerAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return Utils.hiddenSpeakers.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new HiddenSpeakerHolder(LayoutInflater
                .from(parent.getContext()).inflate(R.layout.hidden_speaker_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Skips positions that fall outside the shared list, for example after it shrinks between
        // layout and bind.
        if (position < 0 || position >= Utils.hiddenSpeakers.size()) {
            return;
        }

        String hiddenSpeakerID = Utils.hiddenSpeakers.get(position);
        Speaker hiddenSpeaker = Utils.allSpeakers.get(hiddenSpeakerID);

        HiddenSpeakerHolder speakerHolder = (HiddenSpeakerHolder) holder;
        RelativeLayout rlSpeaker = speakerHolder.rlSpeaker;

        if (hiddenSpeaker == null) {
            // Collapse the row when the speaker is no longer known
            rlSpeaker.setVisibility(View.GONE);
            // Hiding alone would keep the row's space; zero-sized layout params make it take no
            // height.
            rlSpeaker.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        } else {
            rlSpeaker.setVisibility(View.VISIBLE);
            // A recycled holder may have been collapsed before, so full width and wrapped height
            // must be restored here.
            rlSpeaker.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

            ImageView ivIcon = speakerHolder.ivIcon;
            TextView tvTitle = speakerHolder.tvTitle;
            TextView tvModel = speakerHolder.tvModel;
            ImageView ivUnseen = speakerHolder.ivUnseen;

            tvTitle.setText(hiddenSpeaker.name);
            tvModel.setText(hiddenSpeaker.model);

            if (shownSpeakers.contains(hiddenSpeakerID)) {
                ivUnseen.setImageResource(R.mipmap.seen);
            } else {
                ivUnseen.setImageResource(R.mipmap.unseen_light);
            }

            if (Utils.darkMode) {
                ivIcon.setImageResource(R.mipmap.speaker_white);
            } else {
                ivIcon.setImageResource(R.mipmap.speaker_black);
            }

            // The lambda captures this row's ID: a first tap adds it to shownSpeakers, and a
            // second tap removes it again.
            rlSpeaker.setOnClickListener(view -> {
                if (shownSpeakers.contains(hiddenSpeakerID)) {
                    shownSpeakers.remove(hiddenSpeakerID);
                } else {
                    shownSpeakers.add(hiddenSpeakerID);
                }

                updateData();
            });
        }
    }

    public void updateData() {
        // notifyDataSetChanged is posted to the UI thread, so updateData can be called from any
        // thread.
        activity.runOnUiThread(HiddenSpeakerAdapter.this::notifyDataSetChanged);
    }
}
