/*
 * Shows a fixed list of four tip texts, picking a string resource for each row from its position
 * alone; it keeps no state and reads no shared data.
 */
package frontier.intercomwifi.TipItem;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import frontier.intercomwifi.R;

public class TipAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @Override
    public int getItemCount() {
        // The count must match the switch below: positions 0 to 2 have their own cases and
        // position 3 falls to the default.
        return 4;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TipHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.tip_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TextView tvTitle = ((TipHolder) holder).tvTitle;

        switch (position) {
            case 0: {
                tvTitle.setText(R.string.intercomwifi_mic_tip);
                break;
            }
            case 1: {
                tvTitle.setText(R.string.intercomwifi_restore_playback_tip);
                break;
            }
            case 2: {
                tvTitle.setText(R.string.intercomwifi_restore_fail_tip);
                break;
            }
            // Every position from 3 upward gets this tip, so raising the count without adding
            // cases would repeat it.
            default:
                tvTitle.setText(R.string.intercomwifi_paired_speakers_tip);
        }
    }
}
