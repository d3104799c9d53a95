/*
 * Dialog where the user types a text message to be spoken on the active speakers. OK checks, in
 * order: that a cache directory exists, the text is not empty, speakers are known and at least one
 * is active, then activation or the free trial. Only then does it call sendMessage. The free trial
 * starts on the first unactivated use, when the current time is recorded as limitDate in Firebase
 * and in SharedPreferences; later uses compare the days since then. sendMessage opens a
 * BroadcastFragment, downloads spoken audio of the text into the cache, measures its length and
 * hands the fragment to activity.startPlay. Every OK or Cancel tap ends by hiding the keyboard and
 * dismissing this dialog.
 */
package frontier.intercomwifi.Fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.common.Priority;
import com.google.firebase.database.FirebaseDatabase;

import frontier.intercomwifi.Program;
import frontier.intercomwifi.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import static frontier.intercomwifi.Utils.*;

public class BroadcastMessageFragment extends BaseDialogFragment {

    public static BroadcastMessageFragment newInstance() {
        return new BroadcastMessageFragment();
    }

    /**
     * cacheDir is a shared static, so the paths are set only the first time a fragment is built.
     * If the external cache directory is unavailable, cacheDir stays null and every OK tap shows
     * the failure toast.
     */
    public BroadcastMessageFragment() {
        if (cacheDir == null) {
            cacheDir = activity.getExternalCacheDir();
            if (cacheDir != null) {
                String prefix = cacheDir.getAbsolutePath();
                // Three cache paths are shared through Utils. This class uses only
                // messageFilePath.
                rawRecordingFilePath = prefix + "/recording.m4a";
                recordingFilePath = prefix + "/recording.mp3";
                messageFilePath = prefix + "/message.mp3";
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_broadcast_message, container, false);

        TextView message_title = view.findViewById(R.id.message_title);
        message_title.setTypeface(boldPanton);

        EditText message_content = view.findViewById(R.id.message_content);
        message_content.setTypeface(regularPanton);

        Button message_ok = view.findViewById(R.id.message_ok);
        message_ok.setTypeface(semiBoldPanton);
        Button message_cancel = view.findViewById(R.id.message_cancel);
        message_cancel.setTypeface(semiBoldPanton);

        message_ok.setOnClickListener(v -> {
            if (cacheDir == null) {
                activity.runOnUiThread(() -> activity.showToast(R.string.intercomwifi_broadcast_failed_try));
            }else {
                // The text is trimmed, so a message of only whitespace is treated as empty.
                final String msg = message_content.getText().toString().trim();
                if (msg.equals("")) {
                    activity.runOnUiThread(() -> activity.showToast(R.string.intercomwifi_null_message));
                }else {
                    if (allSpeakers.isEmpty()) {
                        // The same colour scheme is used for each dialog here: dark mode gives a
                        // white title on black with content grey 155, and light mode gives black
                        // on white with grey 100.
                        int titleTextColor, contentColor, backgroundColor;
                        titleTextColor = darkMode ? Color.WHITE : Color.BLACK;
                        backgroundColor = darkMode ? Color.BLACK : Color.WHITE;
                        contentColor = darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                        new MaterialDialog.Builder(activity)
                                .titleColor(titleTextColor)
                                .backgroundColor(backgroundColor)
                                .contentColor(contentColor)
                                .title(R.string.app_name)
                                .content(R.string.intercomwifi_no_wifi_speakers)
                                .negativeText(R.string.intercomwifi_close)
                                .autoDismiss(false)
                                .cancelable(false)
                                .onNegative((dialog, which) -> dialog.dismiss())
                                .negativeColorRes(R.color.red)
                                .show();
                    }else if (nActiveSpeakers == 0) {
                        // Speakers are known but none is selected, so there is nothing to
                        // broadcast to.
                        int titleTextColor, contentColor, backgroundColor;
                        titleTextColor = darkMode ? Color.WHITE : Color.BLACK;
                        backgroundColor = darkMode ? Color.BLACK : Color.WHITE;
                        contentColor = darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                        new MaterialDialog.Builder(activity)
                                .titleColor(titleTextColor)
                                .backgroundColor(backgroundColor)
                                .contentColor(contentColor)
                                .title(R.string.app_name)
                                .content(R.string.intercomwifi_no_wifi_speakers_selected)
                                .negativeText(R.string.intercomwifi_close)
                                .autoDismiss(false)
                                .cancelable(false)
                                .onNegative((dialog, which) -> dialog.dismiss())
                                .negativeColorRes(R.color.red)
                                .show();
                    }
                    else if (activated) sendMessage(msg);
                    else if (uniDevId == null || curYearMonth == null || preYearMonth == null) {
                        // The trial record in Firebase is keyed by curYearMonth and uniDevId.
                        // Without all three values the trial cannot be checked, so the user is
                        // asked to unlock, and OK opens activity.selectInfo.
                        int titleTextColor, contentColor, backgroundColor;
                        titleTextColor = darkMode ? Color.WHITE : Color.BLACK;
                        backgroundColor = darkMode ? Color.BLACK : Color.WHITE;
                        contentColor = darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                        new MaterialDialog.Builder(activity)
                                .titleColor(titleTextColor)
                                .backgroundColor(backgroundColor)
                                .contentColor(contentColor)
                                .title(R.string.app_name)
                                .content(R.string.intercomwifi_unlock_service)
                                .negativeText(R.string.intercomwifi_cancel)
                                .positiveText(R.string.intercomwifi_OK)
                                .autoDismiss(false)
                                .cancelable(false)
                                .onNegative((dialog, which) -> dialog.dismiss())
                                .onPositive((dialog, which) -> {
                                    activity.selectInfo();
                                    dialog.dismiss();
                                })
                                .positiveColorRes(R.color.blue)
                                .negativeColorRes(R.color.red)
                                .show();
                    }
                    // First use without activation starts the free trial period
                    else if (limitDate == null) {
                        // Day-month-year with a 12-hour clock and AM/PM marker. Locale.US keeps
                        // the marker and digits the same whatever the device language.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-M-yyyy hh:mm:ss a", Locale.US);
                        // The trial starts now. The same time is stored under
                        // IntercomLimitDate/curYearMonth/uniDevId and locally. This tap only shows
                        // the free-trial notice and does not send the message.
                        limitDate = Calendar.getInstance(TimeZone.getDefault()).getTime();
                        String cur_date = simpleDateFormat.format(limitDate);
                        FirebaseDatabase.getInstance().getReference()
                                .child("IntercomLimitDate").child(curYearMonth).child(uniDevId)
                                .setValue(cur_date);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString(activity.getString(R.string.key_limit_date), cur_date);
                        editor.apply();

                        int titleTextColor, contentColor, backgroundColor;
                        titleTextColor = darkMode ? Color.WHITE : Color.BLACK;
                        backgroundColor = darkMode ? Color.BLACK : Color.WHITE;
                        contentColor = darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                        new MaterialDialog.Builder(activity)
                                .titleColor(titleTextColor)
                                .backgroundColor(backgroundColor)
                                .contentColor(contentColor)
                                .title(R.string.app_name)
                                .content(R.string.intercomwifi_free_trial)
                                .positiveText(R.string.intercomwifi_OK)
                                .autoDismiss(false)
                                .cancelable(false)
                                .onPositive((dialog, which) -> dialog.dismiss())
                                .positiveColorRes(R.color.blue)
                                .show();
                    }
                    else {
                        // The days from the trial start to now decide the case. A result of 3 or
                        // more ends the trial; 2 or fewer sends the message.
                        long daysBetween = daysBetween(dateToCalendar(limitDate), Calendar.getInstance(TimeZone.getDefault()));
                        if (daysBetween > 2) {
                            // Overwrites the stored trial start, in Firebase and locally, with a
                            // fixed value. The in-memory limitDate is not changed, so later taps
                            // in this session take this branch again.
                            FirebaseDatabase.getInstance().getReference()
                                    .child("IntercomLimitDate").child(curYearMonth).child(uniDevId)
                                    .setValue("01-1-1900 00:00:00 AM");
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString(activity.getString(R.string.key_limit_date), "01-1-1900 00:00:00 AM");
                            editor.apply();

                            int titleTextColor, contentColor, backgroundColor;
                            titleTextColor = darkMode ? Color.WHITE : Color.BLACK;
                            backgroundColor = darkMode ? Color.BLACK : Color.WHITE;
                            contentColor = darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
                            new MaterialDialog.Builder(activity)
                                    .titleColor(titleTextColor)
                                    .backgroundColor(backgroundColor)
                                    .contentColor(contentColor)
                                    .title(R.string.app_name)
                                    .content(R.string.intercomwifi_free_trial_over)
                                    .negativeText(R.string.intercomwifi_cancel)
                                    .positiveText(R.string.intercomwifi_OK)
                                    .autoDismiss(false)
                                    .cancelable(false)
                                    .onNegative((dialog, which) -> dialog.dismiss())
                                    .onPositive((dialog, which) -> {
                                        activity.selectInfo();
                                        dialog.dismiss();
                                    })
                                    .positiveColorRes(R.color.blue)
                                    .negativeColorRes(R.color.red)
                                    .show();
                        }else sendMessage(msg);
                    }
                }
            }

            // Runs after every branch above, including the ones that only showed a dialog.
            InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            dismiss();
        });
        message_cancel.setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            dismiss();
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void sendMessage(String msg) {
        activity.runOnUiThread(() -> {
            // The broadcast dialog is shown first, so its spinner is visible while the audio
            // downloads.
            BroadcastFragment fragment = BroadcastFragment.newInstance();
            fragment.show(activity.getSupportFragmentManager(), "Broadcast_Fragment");
            // An old message file is deleted first, so the exists() check below only sees audio
            // from this download.
            new File(messageFilePath).delete();
            try {
                // URL-encoding lets spaces and non-ASCII text pass in the query. UTF-8 is a
                // standard Java charset, so the catch branch is only a formal fallback.
                final String encoded = URLEncoder.encode(msg, "UTF-8");
                new Thread(() -> {
                    // Builds the request for the text-to-speech service from the encoded text and
                    // ttsKey.
                    final String ttsUrl = String.format("https://responsivevoice.org/responsivevoice/getvoice.php?t=%s&key=%s", encoded, ttsKey);
                    // Voice index 0 adds explicit voice parameters. Any other index uses the
                    // service's default voice.
                    String url = messageVoiceIndex == 0 ? ttsUrl + "&vn=rjs&sv=g1" : ttsUrl;
                    // A blocking download, which is why it runs on its own thread. The file is
                    // saved as message.mp3 in cacheDir, the same file as messageFilePath.
                    ANResponse downloadResponse = AndroidNetworking.download(url, cacheDir.getAbsolutePath(), "message.mp3")
                            .setPriority(Priority.HIGH)
                            .build()
                            .executeForDownload();
                    if(downloadResponse.isSuccess()) {
                        if(new File(messageFilePath).exists()) {
                            // The duration goes into the shared playDuration. Zero or less is
                            // treated as unusable audio.
                            playDuration = Program.getAudioDuration(activity, messageFilePath);
                            if(playDuration > 0) {
                                // The flag is set before playback starts. BroadcastFragment clears
                                // it again when it closes.
                                bKeepingIntercom = true;
                                activity.startPlay(fragment, false);
                            }
                            else activity.runOnUiThread(() -> {
                                fragment.close();
                                activity.showToast(R.string.intercomwifi_broadcast_failed_try);
                            });
                        }
                        else activity.runOnUiThread(() -> {
                            fragment.close();
                            activity.showToast(R.string.intercomwifi_broadcast_failed_try);
                        });
                    }
                    else activity.runOnUiThread(() -> {
                        fragment.close();
                        activity.showToast(R.string.intercomwifi_broadcast_failed_try);
                    });
                }).start();
            } catch (UnsupportedEncodingException e) {
                fragment.close();
                activity.showToast(R.string.intercomwifi_broadcast_failed_try);
            }
        });
    }
}
