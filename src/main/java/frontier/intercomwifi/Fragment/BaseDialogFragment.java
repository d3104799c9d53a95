package frontier.intercomwifi.Fragment;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import frontier.intercomwifi.Activity.MainActivity;

/**
 * Base of the dialog screens. activity is the hosting MainActivity, set when the fragment is
 * attached.
 */
public class BaseDialogFragment extends DialogFragment {
    protected MainActivity activity = null;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
    }
}
