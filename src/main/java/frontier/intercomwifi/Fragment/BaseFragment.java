package frontier.intercomwifi.Fragment;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import frontier.intercomwifi.Activity.MainActivity;

/**
 * Base of the tab screens. activity is the hosting MainActivity, set when the fragment is attached.
 */
public class BaseFragment extends Fragment {
    protected MainActivity activity = null;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
    }
}
