/*
 * Lets the user rename one speaker through a dialog filled with its current name. A confirmed new
 * name updates the Speaker object and is recorded in Utils.renamedSpeakers under the speaker's
 * uuid. The map is then persisted with Program.saveMap, and the activity refreshes its speaker
 * list.
 */
package frontier.intercomwifi.Fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import frontier.intercomwifi.Program;
import frontier.intercomwifi.R;
import frontier.intercomwifi.Speaker.Speaker;
import frontier.intercomwifi.Utils;

public class RenameFragment extends BaseDialogFragment {
    /**
     * The key under which a new name is stored in Utils.renamedSpeakers; like speaker, it is set
     * only through newInstance and is not saved to a Bundle.
     */
    private String uuid;
    private Speaker speaker;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment RenameFragment.
     */
    public static RenameFragment newInstance(String uuid, Speaker speaker) {
        return new RenameFragment(uuid, speaker);
    }

    public RenameFragment() {
        // Required empty public constructor
    }

    private RenameFragment(String uuid, Speaker speaker) {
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
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_rename, container, false);
        TextView title = view.findViewById(R.id.speaker_title);
        final EditText name = view.findViewById(R.id.speaker_name);
        final Button okButton = view.findViewById(R.id.rename_ok);
        final Button cancelButton = view.findViewById(R.id.rename_cancel);
        //Fonts
        title.setTypeface(Utils.boldPanton);
        name.setTypeface(Utils.regularPanton);
        if (speaker != null) name.setText(speaker.name);
        okButton.setTypeface(Utils.semiBoldPanton);
        cancelButton.setTypeface(Utils.semiBoldPanton);

        okButton.setOnClickListener(v -> {
            // The input is trimmed before comparing, so surrounding spaces never count as a
            // change. The case-insensitive check runs first, so changing only letter case, such as
            // kitchen to Kitchen, is reported as no change and is not saved.
            String newName = name.getText().toString().trim();
            if (newName.equalsIgnoreCase(speaker.name))
                activity.runOnUiThread(() -> activity.showToast(R.string.intercomwifi_no_change));
            else if (newName.equals(""))
                activity.runOnUiThread(() -> activity.showToast(R.string.intercomwifi_null_name));
            else {
                // The Speaker object is changed in place, so the refreshed list shows the new
                // name; an existing map entry for the uuid is overwritten, and saveMap stores the
                // whole map.
                speaker.name = newName;
                activity.runOnUiThread(() -> activity.showToast(R.string.intercomwifi_renamed));
                Utils.renamedSpeakers.put(uuid, newName);
                Program.saveMap(activity.getString(R.string.key_renamed_speakers), Utils.renamedSpeakers);
                activity.updateSpeakerList();
            }
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            // As with cancel, the keyboard is hidden and the dialog dismissed whether or not a
            // rename took place.
            dismiss();
        });
        cancelButton.setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            dismiss();
        });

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
