/*
 * Shows one row per entry in Utils.allSpeakers, in the map's index order. From each row the user
 * can toggle that speaker's active flag or open its settings dialog. Entries that are null or
 * whose ID is in Utils.hiddenSpeakers still count as items, but their rows collapse to nothing. A
 * toggle flips the shared Speaker object and recounts the active speakers into
 * Utils.nActiveSpeakers. It then rebinds all rows and calls the activity's updateConnectAll.
 */
package frontier.intercomwifi.SpeakerItem;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import frontier.intercomwifi.Activity.MainActivity;
import frontier.intercomwifi.Fragment.SpeakerSettingsFragment;
import frontier.intercomwifi.R;
import frontier.intercomwifi.Speaker.Speaker;
import frontier.intercomwifi.Utils;

public class SpeakerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public MainActivity activity;

    public SpeakerAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        // Hidden speakers are included in the count, so each position maps straight to a map
        // index.
        return Utils.allSpeakers.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SpeakerHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.speaker_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (position < 0 || position >= Utils.allSpeakers.size()) {
            return;
        }

        // The position is turned into a key by index, and the speaker is then fetched by that key.
        String speakerID = Utils.allSpeakers.getKey(position);
        Speaker speaker = Utils.allSpeakers.get(speakerID);

        SpeakerHolder speakerHolder = (SpeakerHolder) holder;
        RelativeLayout rlSpeaker = speakerHolder.rlSpeaker;

        // Hidden speakers are filtered out here at bind time, not in getItemCount, which keeps
        // positions aligned with map indices.
        if (speaker == null || Utils.hiddenSpeakers.contains(speakerID)) {
            // Missing or hidden speakers collapse to an empty row
            rlSpeaker.setVisibility(View.GONE);
            rlSpeaker.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        } else {
            rlSpeaker.setVisibility(View.VISIBLE);
            // Restores the full size of a recycled row that was collapsed for a hidden or missing
            // speaker.
            rlSpeaker.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

            ImageButton ibIcon = speakerHolder.ibIcon;
            Button bnTitle = speakerHolder.bnTitle;
            ImageButton ibMark = speakerHolder.ibMark;
            TextView tvModel = speakerHolder.tvModel;
            ImageButton ibSettings = speakerHolder.ibSettings;

            bnTitle.setText(speaker.name);
            tvModel.setText(speaker.model);

            // Each branch sets the background, the icon and the mark, so a recycled row never
            // keeps another speaker's state. An active speaker gets the drawable background, the
            // red icon and the check mark. An inactive one gets a plain black or white background
            // that matches dark mode.
            if (speaker.active) {
                rlSpeaker.setBackground(ContextCompat.getDrawable(activity, R.drawable.view_background));
                ibIcon.setImageResource(R.mipmap.speaker_red);
                ibMark.setImageResource(R.mipmap.checked);
            } else {
                if (Utils.darkMode) {
                    rlSpeaker.setBackgroundColor(Color.rgb(0, 0, 0));
                    ibIcon.setImageResource(R.mipmap.speaker_white);
                } else {
                    rlSpeaker.setBackgroundColor(Color.rgb(255, 255, 255));
                    ibIcon.setImageResource(R.mipmap.speaker_black);
                }

                ibMark.setImageResource(R.mipmap.unchecked);
            }

            ibSettings.setImageResource(R.mipmap.speaker_settings);
            // The icon, the title and the mark all toggle the same captured Speaker; only the
            // settings button does something else.
            ibIcon.setOnClickListener(view -> setStatus(speaker));
            bnTitle.setOnClickListener(view -> setStatus(speaker));
            ibMark.setOnClickListener(view -> setStatus(speaker));
            ibSettings.setOnClickListener(view -> openSpeakerSettings(speakerID, speaker));
        }
    }

    public void updateData() {
        activity.runOnUiThread(SpeakerAdapter.this::notifyDataSetChanged);
    }

    /**
     * Flips the flag on the shared object, then rebuilds the active count from scratch rather than
     * adjusting it. Example: with two of three speakers active, tapping an active one gives 1.
     */
    private void setStatus(Speaker speaker) {
        speaker.active = !speaker.active;

        int nActiveSpeakers = 0;

        // Loops over every value in the map, so a speaker that is hidden but still active is
        // counted too.
        for (Speaker s : Utils.allSpeakers.values()) {
            if (s.active) {
                nActiveSpeakers += 1;
            }
        }

        Utils.nActiveSpeakers = nActiveSpeakers;
        updateData();
        // Runs after Utils.nActiveSpeakers has been stored and the rows have been queued for
        // rebinding.
        activity.updateConnectAll();
    }

    private void openSpeakerSettings(String speakerID, Speaker speaker) {
        // Passes both the key and the Speaker object to the dialog, and shows it under a fixed
        // fragment tag.
        SpeakerSettingsFragment.newInstance(speakerID, speaker).show(activity.getSupportFragmentManager(), "Speaker_Settings_Fragment");
    }
}
