/*
 * Presents a dialog with one text field where the user enters a shared purchase ID, then passes a
 * non-empty entry to the activity's billing utility. Both buttons hide the soft keyboard and
 * dismiss the dialog, whatever the outcome.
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

import frontier.intercomwifi.R;
import frontier.intercomwifi.Utils;

public class PurchaseSharedFragment extends BaseDialogFragment {

    public static PurchaseSharedFragment newInstance() {
        return new PurchaseSharedFragment();
    }

    public PurchaseSharedFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_purchase_shared, container, false);
        TextView title = view.findViewById(R.id.message_title);
        // The field uses the speaker_name ID from the rename layout's naming but holds the
        // purchase ID here.
        final EditText uuid = view.findViewById(R.id.speaker_name);
        final Button okButton = view.findViewById(R.id.rename_ok);
        final Button cancelButton = view.findViewById(R.id.rename_cancel);

        title.setTypeface(Utils.boldPanton);
        uuid.setTypeface(Utils.regularPanton);
        okButton.setTypeface(Utils.semiBoldPanton);
        cancelButton.setTypeface(Utils.semiBoldPanton);

        okButton.setOnClickListener(v -> {
            final String idText = uuid.getText().toString();
            // Only an exactly empty string is refused; input made only of spaces is passed to
            // addSharedPurchase untrimmed.
            if (idText.equals("")) {
                activity.runOnUiThread(() -> activity.showToast(R.string.intercomwifi_empty_shared_purchase_id));
            } else {
                activity.billingUtility.addSharedPurchase(idText);
            }
            // Keyboard hiding and dismiss run after either branch, so the dialog closes even when
            // the entry was refused and the user must reopen it to try again.
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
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
