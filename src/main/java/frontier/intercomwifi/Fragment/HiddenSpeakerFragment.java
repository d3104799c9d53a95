/*
 * Dialog listing hidden speakers so the user can choose which to show again. HiddenSpeakerAdapter
 * is built in onCreate, filled in onViewCreated, and filled again on a pull-to-refresh. Apply
 * removes the ids the adapter marks as shown from the shared hiddenSpeakers set and saves the set
 * to SharedPreferences. It then recounts nShownSpeakers over allSpeakers and asks the activity to
 * refresh its connect-all state and speaker list. Close dismisses the dialog without saving
 * anything.
 */
package frontier.intercomwifi.Fragment;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import frontier.intercomwifi.R;
import frontier.intercomwifi.SpeakerItem.HiddenSpeakerAdapter;

import java.util.HashSet;

import static frontier.intercomwifi.Utils.*;

public class HiddenSpeakerFragment extends BaseDialogFragment implements SwipeRefreshLayout.OnRefreshListener {
    private HiddenSpeakerAdapter hiddenSpeakerAdapter = null;
    private LinearLayoutManager itemListLayoutManager = null;
    private SwipeRefreshLayout swipe = null;

    public static HiddenSpeakerFragment newInstance() {
        return new HiddenSpeakerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is built once per fragment, not per view. Its data is loaded in
        // onViewCreated, once the list is attached.
        hiddenSpeakerAdapter = new HiddenSpeakerAdapter(activity);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hidden_speaker, container, false);

        Dialog dialog = getDialog();
        if(dialog != null) {
            Window window = dialog.getWindow();
            if(window != null) {
                if (darkMode) window.setNavigationBarColor(getResources().getColor(R.color.navi_dark));
                else window.setNavigationBarColor(getResources().getColor(R.color.navi_light));
            }
        }

        ImageButton apply_button = view.findViewById(R.id.apply_button);
        ImageButton close_button = view.findViewById(R.id.close_button);
        swipe = view.findViewById(R.id.swipe);
        swipe.setOnRefreshListener(this);
        swipe.setColorSchemeResources(R.color.red);

        TextView hidden_speaker_title = view.findViewById(R.id.hidden_speaker_title);
        hidden_speaker_title.setTypeface(boldPanton);

        apply_button.setOnClickListener(v -> {
            // Ids the adapter marks as shown are no longer hidden. Ids not in the set are ignored.
            for(String speakerID : hiddenSpeakerAdapter.shownSpeakers)
                hiddenSpeakers.remove(speakerID);
            SharedPreferences.Editor editor = sharedPref.edit();
            // The editor is given a copy, so later edits to hiddenSpeakers do not change the set
            // handed to SharedPreferences.
            editor.putStringSet(activity.getString(R.string.key_hidden_speakers), new HashSet<>(hiddenSpeakers));
            editor.apply();
            // Recounts visible speakers. For example, 5 known speakers with 2 hidden gives 3.
            // Hidden ids that are not in allSpeakers do not lower the count.
            int nShownSpks = 0;
            for(String speakerID : allSpeakers.keySet()) {
                if(!hiddenSpeakers.contains(speakerID))
                    nShownSpks ++;
            }
            // The count is stored before the activity refresh calls below, so they see the new
            // value.
            nShownSpeakers = nShownSpks;

            activity.updateConnectAll();
            activity.updateSpeakerList();
            activity.showToast(R.string.intercomwifi_applied);
            dismiss();
        });

        close_button.setOnClickListener(v -> {
            dismiss();
        });

        RecyclerView hidden_speaker_list = view.findViewById(R.id.hidden_speaker_list);
        // Item changes do not resize the list, so RecyclerView can skip a full relayout.
        hidden_speaker_list.setHasFixedSize(true);
        // A layout manager serves one RecyclerView only, so each view gets its own.
        itemListLayoutManager = new LinearLayoutManager(getContext());
        hidden_speaker_list.setLayoutManager(itemListLayoutManager);
        hidden_speaker_list.setAdapter(hiddenSpeakerAdapter);
        hidden_speaker_list.clearOnScrollListeners();
        SimpleItemAnimator animator = (SimpleItemAnimator) hidden_speaker_list.getItemAnimator();
        // With change animations off, a rebound row updates in place without a cross-fade.
        if(animator != null) animator.setSupportsChangeAnimations(false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hiddenSpeakerAdapter.updateData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRefresh() {
        hiddenSpeakerAdapter.updateData();
        // The refresh spinner is hidden one second later on the main thread, however long
        // updateData took.
        new Handler(Looper.getMainLooper()).postDelayed(() -> swipe.setRefreshing(false), 1000);
    }

}
