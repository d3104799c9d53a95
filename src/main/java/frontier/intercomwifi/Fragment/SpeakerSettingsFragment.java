/*
 * Shows a dialog for one speaker with rename, hide, two help popups and close. The speaker and its
 * uuid come in through a private constructor and are held only in fields, so a dialog rebuilt by
 * the system has neither and closes at once. Hiding marks the speaker inactive, adds its uuid to
 * Utils.hiddenSpeakers, saves that list as a string set, recounts the visible speakers and asks
 * the activity to refresh. Renaming opens RenameFragment with the same speaker and closes this
 * dialog.
 */
package frontier.intercomwifi.Fragment;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import frontier.intercomwifi.R;
import frontier.intercomwifi.Speaker.Speaker;
import frontier.intercomwifi.Utils;

import java.util.HashSet;

public class SpeakerSettingsFragment extends BaseDialogFragment {

    private String uuid = null;
    private Speaker speaker = null;

    public static SpeakerSettingsFragment newInstance(String uuid, Speaker speaker) {
        return new SpeakerSettingsFragment(uuid, speaker);
    }

    /**
     * The framework needs this public no-argument constructor to recreate the fragment; it leaves
     * uuid and speaker null.
     */
    public SpeakerSettingsFragment() {
    }

    /**
     * The values are kept in fields and not in fragment arguments, so they last only as long as
     * this instance.
     */
    private SpeakerSettingsFragment(String uuid, Speaker speaker) {
        super();
        this.uuid = uuid;
        this.speaker = speaker;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A dialog that the system rebuilt has no speaker, so it closes instead.
        if (speaker == null) { dismiss(); return null; }

        View view = inflater.inflate(R.layout.fragment_speaker_settings, container, false);
        TextView message_title = view.findViewById(R.id.message_title);
        message_title.setTypeface(Utils.boldPanton);
        Button rename_button = view.findViewById(R.id.rename_button);
        Button hide_button = view.findViewById(R.id.hide_button);
        ImageButton rename_help_button = view.findViewById(R.id.rename_help_button);
        ImageButton hide_help_button = view.findViewById(R.id.hide_help_button);
        rename_button.setTypeface(Utils.semiBoldPanton);
        hide_button.setTypeface(Utils.semiBoldPanton);

        message_title.setText(speaker.name);

        Button close_button = view.findViewById(R.id.close_button);
        close_button.setTypeface(Utils.semiBoldPanton);

        rename_button.setOnClickListener(v -> {
            // The rename dialog is shown on the activity's fragment manager before this one
            // closes, so it does not depend on this dialog.
            RenameFragment.newInstance(uuid, speaker).show(activity.getSupportFragmentManager(), "Rename_Fragment");
            dismiss();
        });

        hide_button.setOnClickListener(v -> {
            speaker.active = false;
            // The contains check stops a second hide of the same uuid from adding a duplicate
            // entry.
            if (!Utils.hiddenSpeakers.contains(uuid)) {
                Utils.hiddenSpeakers.add(uuid);
            }
            SharedPreferences.Editor editor = Utils.sharedPref.edit();
            // The list is copied into a new HashSet because SharedPreferences requires that a set
            // passed to putStringSet is not changed afterwards.
            editor.putStringSet(activity.getString(R.string.key_hidden_speakers), new HashSet<>(Utils.hiddenSpeakers));
            editor.apply();

            // Counts the known speakers whose uuid is not hidden. With 3 in allSpeakers and 1 of
            // them hidden the count is 2; a hidden uuid that is not in allSpeakers lowers nothing.
            int nShownSpeakers = 0;
            for (String speakerID: Utils.allSpeakers.keySet()) {
                if (!Utils.hiddenSpeakers.contains(speakerID)) {
                    nShownSpeakers += 1;
                }
            }
            Utils.nShownSpeakers = nShownSpeakers;

            // These refreshes come after Utils.nShownSpeakers is updated, so the activity reads
            // the new count.
            activity.updateConnectAll();
            activity.updateSpeakerList();
            activity.showToast(R.string.intercomwifi_done);
            dismiss();
        });

        rename_help_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same theme colours as the settings dialogs: white on black with grey 155 text
                // when dark, black on white with grey 100 text when light.
                int titleColor = (Utils.darkMode) ? Color.WHITE : Color.BLACK;
                int backgroundColor = (Utils.darkMode) ? Color.BLACK : Color.WHITE;
                int cc = (Utils.darkMode) ? 155 : 100;
                int contentColor = Color.rgb(cc, cc, cc);

                new MaterialDialog.Builder(activity)
                        .titleColor(titleColor)
                        .backgroundColor(backgroundColor)
                        .contentColor(contentColor)
                        .title(R.string.intercomwifi_help_document)
                        .content(R.string.intercomwifi_rename_help)
                        .negativeText(R.string.intercomwifi_close)
                        .autoDismiss(false)
                        .cancelable(false)
                        .onNegative((dialog, which) -> dialog.dismiss())
                        .negativeColorRes(R.color.red)
                        .show();
            }
        });

        hide_help_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int titleColor = (Utils.darkMode) ? Color.WHITE : Color.BLACK;
                int backgroundColor = (Utils.darkMode) ? Color.BLACK : Color.WHITE;
                int cc = (Utils.darkMode) ? 155 : 100;
                int contentColor = Color.rgb(cc, cc, cc);

                new MaterialDialog.Builder(activity)
                        .titleColor(titleColor)
                        .backgroundColor(backgroundColor)
                        .contentColor(contentColor)
                        .title(R.string.intercomwifi_help_document)
                        .content(R.string.intercomwifi_hide_help)
                        .negativeText(R.string.intercomwifi_close)
                        .autoDismiss(false)
                        .cancelable(false)
                        .onNegative((dialog, which) -> dialog.dismiss())
                        .negativeColorRes(R.color.red)
                        .show();
            }
        });

        close_button.setOnClickListener(v -> dismiss());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
