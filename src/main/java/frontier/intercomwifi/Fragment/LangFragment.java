/*
 * Shows an editable list of the app's translated strings in a dialog and lets the user email their
 * corrections. onCreate copies Utils.langTrans into Utils.curLangTrans, and onCreateView attaches
 * the list adapter. The send button later compares the two maps at the positions recorded in
 * Utils.checkedTrans to build the message. Tearing down the view calls back into the activity, and
 * destroying the fragment empties Utils.checkedTrans so checked positions don't carry into the
 * next opening.
 */
package frontier.intercomwifi.Fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import frontier.intercomwifi.LangItem.LangAdapter;
import frontier.intercomwifi.Program;
import frontier.intercomwifi.R;
import frontier.intercomwifi.Utils;

import java.util.LinkedHashMap;
import java.util.Objects;

public class LangFragment extends BaseDialogFragment {
    private LangAdapter langAdapter = null;
    private LinearLayoutManager langListLayoutManager = null;

    public static LangFragment newInstance() {
        return new LangFragment();
    }

    public LangFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The clone made below is a shallow copy of the LinkedHashMap that keeps the same key
        // order; since String values can't change in place, putting new values into
        // Utils.curLangTrans leaves Utils.langTrans as the unchanged reference the send button
        // compares against.
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, so the same adapter is reused if the view is rebuilt.
        // A layout manager serves one RecyclerView only, so onCreateView makes one per view.
        langAdapter = new LangAdapter();

        // Clone trans list
        Utils.curLangTrans = (LinkedHashMap<String, String>)Utils.langTrans.clone();
    }

    /**
     * Rebuilt on each send click; it holds one block per revised entry (key, a line with -->, the
     * new value, a blank line), and an empty string means no checked entry differs.
     */
    private String revisedTransContent = "";
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_lang, container, false);
        /* Change Navigation Bar Color */
        Dialog dialog = getDialog();
        // getDialog() is null when the fragment isn't shown as a dialog, and the window can be
        // null before it is attached, so both are checked before the navigation bar is tinted.
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                if (Utils.darkMode)
                    window.setNavigationBarColor(getResources().getColor(R.color.navi_dark));
                else
                    window.setNavigationBarColor(getResources().getColor(R.color.navi_light));
            }
        }

        final TextView title = view.findViewById(R.id.lang_title);
        final ImageButton sendButton = view.findViewById(R.id.lang_send_button);
        final ImageButton closeButton = view.findViewById(R.id.lang_close_button);

        title.setTypeface(Utils.boldPanton);

        /* Lang List */
        final RecyclerView langList = view.findViewById(R.id.lang_list);
        // Declares that adapter content changes don't change the RecyclerView's own size, so it
        // can skip a full relayout when items change.
        langList.setHasFixedSize(true);
        // A view cache as large as the entry count lets every row's view stay cached off screen
        // instead of being rebound as the list scrolls; an empty map gives a cache size of zero.
        langList.setItemViewCacheSize(Utils.curLangTrans.size());
        langListLayoutManager = new LinearLayoutManager(getContext());
        langList.setLayoutManager(langListLayoutManager);
        langList.setAdapter(langAdapter);
        langList.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                // Only a vertical fling faster than 100 pixels per second in the positive
                // direction hides the keyboard; returning false leaves the RecyclerView to carry
                // out its normal fling.
                if (velocityY > 100){ //Unit: pixels per second
                    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                return false;
            }
        });

        /* Send Translations Button */
        sendButton.setOnClickListener(v -> {
            // Reset first so a second press doesn't append to the text from the previous press.
            revisedTransContent = "";
            // Both key sets are taken in insertion order, so an int from Utils.checkedTrans serves
            // as a position into each array.
            Object[] origKeys = Utils.langTrans.keySet().toArray();
            Object[] curKeys = Utils.curLangTrans.keySet().toArray();
            // Example: if Utils.checkedTrans holds 3 and position 3 in both maps is the key Hello,
            // mapped to Hello originally and to Hej now, the text gains Hello, a line with -->,
            // Hej and a blank line.
            for (int key : Utils.checkedTrans.keySet()) {
                // Positions beyond the end of either key array are skipped instead of being
                // indexed.
                if (key >= origKeys.length || key >= curKeys.length) continue;
                String origKey = (String)origKeys[key];
                String curKey = (String)curKeys[key];
                // An entry counts only when both maps have the same key at that position;
                // Objects.equals then compares the values without failing on nulls, so only values
                // that really differ are listed.
                if (origKey != null && origKey.equals(curKey)) {
                    if (!Objects.equals(Utils.langTrans.get(origKey), Utils.curLangTrans.get(curKey)))
                        revisedTransContent = String.format("%s%s\n-->\n%s\n\n", revisedTransContent, curKey, Utils.curLangTrans.get(curKey));
                }
            }

            // With no differing entry nothing is sent and a toast reports that there are no
            // revisions.
            if (revisedTransContent.equals("")) {
                activity.showToast(R.string.intercomwifi_no_revisions);
            } else {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});

                // The language name used in the subject defaults to English and is replaced only
                // for the codes listed; any other Utils.langCode keeps English.
                String translationName = "English";
                switch (Utils.langCode) {
                    case "da":
                        translationName = "Danish";
                        break;
                    case "de":
                        translationName = "German";
                        break;
                    case "es":
                        translationName = "Spanish";
                        break;
                    case "fr":
                        translationName = "French";
                        break;
                    case "it":
                        translationName = "Italian";
                        break;
                    case "ja":
                        translationName = "Japanese";
                        break;
                    case "ko":
                        translationName = "Korean";
                        break;
                    case "nl":
                        translationName = "Dutch";
                        break;
                    case "nb":
                        translationName = "Norwegian";
                        break;
                    case "pl":
                        translationName = "Polish";
                        break;
                    case "pt":
                        translationName = "Portuguese";
                        break;
                    case "sv":
                        translationName = "Swedish";
                        break;
                    case "zh-Hans":
                        translationName = "Chinese Simplified";
                        break;
                    case "zh-Hant":
                        translationName = "Chinese Traditional";
                        break;
                }

                // The dashed block carries app name, version, device, Android release, region and
                // device ID lines; the version and ID lines are dropped when their value is null,
                // and the device line when the name is empty.
                StringBuilder emailCore = new StringBuilder("----------------------\n");
                emailCore.append(activity.getString(R.string.intercomwifi_app_name_)).append(": ").append("IntercomWiFi").append("\n");
                if (Utils.appVer != null)
                    emailCore.append(activity.getString(R.string.intercomwifi_app_version)).append(": ")
                            .append(Utils.appVer).append("\n");
                String deviceName = Program.getDeviceName();
                if (!deviceName.equals(""))
                    emailCore.append(activity.getString(R.string.intercomwifi_device)).append(": ").append(deviceName).append("\n");
                emailCore.append(activity.getString(R.string.intercomwifi_android_version)).append(": ").append(Build.VERSION.RELEASE).append("\n");
                emailCore.append(activity.getString(R.string.intercomwifi_region)).append(": ").append(Utils.regionCode.toUpperCase()).append("\n");
                if (Utils.uniDevId != null) emailCore.append(String.format("Device ID: %s\n", Utils.uniDevId));
                emailCore.append("----------------------\n");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s: IntercomWiFi %s (Android)", translationName, Utils.appVer));
                // The revisions are inserted at position 0, so the message reads revisions first,
                // then the dashed block, then the service status line appended below.
                emailCore.insert(0, revisedTransContent);
                emailCore.append("\n").append(activity.getString(R.string.intercomwifi_lifetime_service)).append(": ");
                if (Utils.activated)
                    emailCore.append(activity.getString(R.string.intercomwifi_unlocked)).append("\n\n");
                else
                    emailCore.append(activity.getString(R.string.intercomwifi_locked)).append("\n\n");
                emailIntent.putExtra(Intent.EXTRA_TEXT, emailCore.toString());
                // createChooser lets the user pick any app that handles the send intent; when none
                // exists, a toast is shown instead of the activity failing.
                try {
                    activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.intercomwifi_send_email)));
                } catch (ActivityNotFoundException ex) {
                    activity.showToast(R.string.intercomwifi_no_email_client);
                }
            }
        });

        /* Close (X) Button */
        closeButton.setOnClickListener(v -> dismiss());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs whenever the view is torn down, including after the close button dismisses the
        // dialog, so the activity goes back to its info screen.
        activity.backToInfo();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Utils.checkedTrans is shared static state, so clearing it here stops positions
            // checked during this opening from affecting the next one.
            Utils.checkedTrans.clear();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
}
