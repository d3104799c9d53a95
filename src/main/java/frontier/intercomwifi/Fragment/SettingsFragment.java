/*
 * Runs the settings screen: two spinners and three switches read their start values from static
 * fields in Utils, and each change writes back to both that field and Utils.sharedPref. Theme and
 * language changes take effect by detaching and reattaching this fragment, which runs
 * onDestroyView and onCreateView again and builds a fresh view under the new resources. The scroll
 * position is kept in Utils.settingsScrollPosition so that a rebuild returns to the same spot.
 * Picking a start tone plays a preview from the app assets through one MediaPlayer. The reset and
 * rediscover actions each ask for confirmation in a MaterialDialog first.
 */
package frontier.intercomwifi.Fragment;

import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;

import frontier.intercomwifi.Model.SpinnerAdapter;
import frontier.intercomwifi.Model.TypefaceSpan;
import frontier.intercomwifi.Program;
import frontier.intercomwifi.R;
import frontier.intercomwifi.Utils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public class SettingsFragment extends BaseFragment implements AdapterView.OnItemSelectedListener {

    private NestedScrollView scrollView = null;

    private Switch swRestorePlayback = null;
    private Switch swDarkMode = null;
    private Switch swEnglishUI = null;

    private Spinner startToneSpinner = null;
    private Spinner messageVoiceSpinner = null;

    /**
     * Holds the one tone preview, or null when nothing is playing; startPlaying always stops and
     * drops the previous player before it makes a new one.
     */
    private MediaPlayer player = null;

    /**
     * Stays false until the first start-tone selection callback after a view is built, so the
     * callback that reports the restored index does not play a sound.
     */
    private boolean toneSpinnerCheck = false;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    public SettingsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE);

        scrollView = view.findViewById(R.id.settings_scroll);
        startToneSpinner = view.findViewById(R.id.start_tone_spinner);
        messageVoiceSpinner = view.findViewById(R.id.message_voice_spinner);
        TextView settings_intercom_option = view.findViewById(R.id.settings_intercom_option);
        TextView settings_app_option = view.findViewById(R.id.settings_app_option);
        TextView start_tone_title = view.findViewById(R.id.start_tone_title);
        TextView message_voice_title = view.findViewById(R.id.message_voice_title);
        TextView hidden_speakers_title = view.findViewById(R.id.hidden_speakers_title);
        LinearLayout hidden_speakers_container = view.findViewById(R.id.hidden_speakers_container);
        Button reset_intercomwifi_button = view.findViewById(R.id.reset_intercomwifi_button);
        Button rediscover_wifi_speakers_button = view.findViewById(R.id.rediscover_wifi_speakers_button);

        // Spinner positions match the indices of the string array, and the chosen position is
        // stored directly as Utils.startToneIndex.
        SpinnerAdapter start_tone_adapter = new SpinnerAdapter(activity, android.R.layout.simple_spinner_item,
                Arrays.asList(getResources().getStringArray(R.array.start_tone_array)));
        start_tone_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        startToneSpinner.setAdapter(start_tone_adapter);
        // Passing false selects item 0 without animation, before the listener is attached.
        startToneSpinner.setSelection(0, false);
        startToneSpinner.setOnItemSelectedListener(this);

        SpinnerAdapter message_voice_adapter = new SpinnerAdapter(activity, android.R.layout.simple_spinner_item,
                Arrays.asList(getResources().getStringArray(R.array.message_voice_array)));
        message_voice_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        messageVoiceSpinner.setAdapter(message_voice_adapter);
        messageVoiceSpinner.setSelection(0, false);
        messageVoiceSpinner.setOnItemSelectedListener(this);

        settings_intercom_option.setTypeface(Utils.semiBoldPanton);
        settings_app_option.setTypeface(Utils.semiBoldPanton);
        start_tone_title.setTypeface(Utils.regularPanton);
        message_voice_title.setTypeface(Utils.regularPanton);
        hidden_speakers_title.setTypeface(Utils.regularPanton);
        reset_intercomwifi_button.setTypeface(Utils.regularPanton);
        rediscover_wifi_speakers_button.setTypeface(Utils.regularPanton);

        Toolbar toolbar = view.findViewById(R.id.settings_toolbar);
        activity.setSupportActionBar(toolbar);
        setHasOptionsMenu(true);

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            SpannableString spannable = new SpannableString(getString(R.string.intercomwifi_settings));
            spannable.setSpan(new TypefaceSpan(getContext(), "Panton-Bold.otf"), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(spannable);
        }

        // The flag is reset on every view build, including the rebuilds done by detach and attach,
        // so each new spinner skips its first callback.
        toneSpinnerCheck = false;
        startToneSpinner.setSelection(Utils.startToneIndex);
        messageVoiceSpinner.setSelection(Utils.messageVoiceIndex);

        swRestorePlayback = view.findViewById(R.id.restore_playback);
        swRestorePlayback.setTypeface(Utils.regularPanton);
        // setChecked runs before the listener is attached, so loading the saved value does not
        // write the preference again.
        swRestorePlayback.setChecked(Utils.restorePlayback);
        swRestorePlayback.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Utils.restorePlayback = isChecked;
            SharedPreferences.Editor editor = Utils.sharedPref.edit();
            editor.putBoolean(getString(R.string.key_restore_playback), Utils.restorePlayback);
            editor.apply();
        });

        swDarkMode = view.findViewById(R.id.dark_mode);
        swDarkMode.setTypeface(Utils.regularPanton);
        swDarkMode.setChecked(Utils.darkMode);
        swDarkMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Utils.darkMode = isChecked;
            SharedPreferences.Editor editor = Utils.sharedPref.edit();
            editor.putBoolean(getString(R.string.key_dark_mode), Utils.darkMode);
            editor.apply();

            // Activity.runOnUiThread runs at once when called from the UI thread, which a switch
            // listener already is, so the theme is set before the rebuild below.
            activity.runOnUiThread(() -> {
                if (Utils.darkMode) {
                    activity.setTheme(R.style.theme_dark);
                    activity.getWindow().setNavigationBarColor(getResources().getColor(R.color.navi_dark));
                } else {
                    activity.setTheme(R.style.theme_light);
                    activity.getWindow().setNavigationBarColor(getResources().getColor(R.color.navi_light));
                }

                FragmentManager fm = activity.getSupportFragmentManager();
                // Detach must come before attach; commitNow runs each step at once, so the new
                // view inflates under the new theme before the block returns.
                fm.beginTransaction().detach(this).commitNowAllowingStateLoss();
                fm.beginTransaction().attach(this).commitNowAllowingStateLoss();

                // The bottom navigation belongs to the activity and is not rebuilt by the
                // reattach, so its colours are set here.
                updateBottomNavColor();
            });
        });

        View english_ui_view = view.findViewById(R.id.english_ui_view);
        swEnglishUI = view.findViewById(R.id.english_ui);
        swEnglishUI.setTypeface(Utils.regularPanton);
        // On a device whose language code is already "en" the English switch would change nothing,
        // so it is hidden together with its view.
        if (Utils.langCode.equalsIgnoreCase("en")) {
            english_ui_view.setVisibility(View.GONE);
            swEnglishUI.setVisibility(View.GONE);
        } else {
            english_ui_view.setVisibility(View.VISIBLE);
            swEnglishUI.setVisibility(View.VISIBLE);
        }
        // An englishUI of 0 or less means English, which shows as checked; 1 means the device
        // language.
        swEnglishUI.setChecked(Utils.englishUI <= 0);
        // This listener also fires when setChecked changes the state in code, as the reset dialog
        // does.
        swEnglishUI.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Change to EN
                Utils.englishUI = 0;
                changeLang("en");
            } else {
                Utils.englishUI = 1;
                // Unchecking returns the UI to the device language held in Utils.langCode.
                changeLang(Utils.langCode);
            }
            SharedPreferences.Editor editor = Utils.sharedPref.edit();
            editor.putInt(getString(R.string.key_english_ui), Utils.englishUI);
            editor.apply();
        });

        hidden_speakers_container.setOnClickListener(v -> openHiddenSpeakers());

        reset_intercomwifi_button.setOnClickListener(v -> resetIntercomWiFi());

        rediscover_wifi_speakers_button.setOnClickListener(v -> rediscoverWiFiSpeakers());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A tone preview ends with the screen.
        stopPlaying();
        // The position goes into a static array because the fragment's view is thrown away on
        // every theme or language rebuild; onActivityCreated reads it back.
        Utils.settingsScrollPosition[0] = scrollView.getScrollX();
        Utils.settingsScrollPosition[1] = scrollView.getScrollY();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Utils.settingsScrollPosition[0] = scrollView.getScrollX();
        Utils.settingsScrollPosition[1] = scrollView.getScrollY();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The scroll is posted so it runs after layout, when the content has its full height and
        // the stored offset is not cut short.
        scrollView.post(() -> scrollView.scrollTo(Utils.settingsScrollPosition[0], Utils.settingsScrollPosition[1]));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // One editor collects this callback's write and is applied once at the end, even when the
        // id matches neither spinner.
        SharedPreferences.Editor editor = Utils.sharedPref.edit();

        switch (parent.getId()) {
            case R.id.start_tone_spinner:
                Utils.startToneIndex = position;
                editor.putInt(activity.getString(R.string.key_start_tone_index), Utils.startToneIndex);

                // Tone files are numbered from 1, so position 0 gives "tones/tone_1.mp3" and
                // position 2 gives "tones/tone_3.mp3".
                String fileName = String.format(Locale.getDefault(), "tones/tone_%d.mp3", Utils.startToneIndex + 1);
                // The first callback after a build only arms the flag; every later selection
                // stores the index and plays the preview.
                if (toneSpinnerCheck) {
                    startPlaying(fileName);
                } else {
                    toneSpinnerCheck = true;
                }
                break;
            case R.id.message_voice_spinner:
                Utils.messageVoiceIndex = position;
                editor.putInt(activity.getString(R.string.key_message_voice_index), Utils.messageVoiceIndex);
                break;
            default:
                break;
        }
        editor.apply();
    }

    /**
     * Plays one asset file at once, with a synchronous prepare. If an IOException occurs, nothing
     * plays and the unprepared player stays in the field until the next stopPlaying.
     */
    private void startPlaying(String audioFile) {
        stopPlaying();
        player = new MediaPlayer();
        try {
            AssetFileDescriptor afd = activity.getAssets().openFd(audioFile);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // MediaPlayer lets the caller close the descriptor as soon as setDataSource returns.
            afd.close();
            player.prepare();
            player.start();
        } catch (IOException ex) {

        }
    }

    /**
     * Stops and frees the current preview if there is one. The field is set to null even when the
     * calls throw, so the next preview always starts from a new player.
     */
    private void stopPlaying() {
        if (player != null) {
            try {
                player.stop();
                player.reset();
                player.release();
            } catch (RuntimeException ignore) {

            }
            player = null;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    private void openHiddenSpeakers() {
        // With no hidden speakers a toast replaces the dialog, which would have nothing to list.
        if (Utils.hiddenSpeakers.isEmpty()) {
            activity.showToast(R.string.intercomwifi_no_hidden_speakers);
        } else {
            HiddenSpeakerFragment.newInstance().show(activity.getSupportFragmentManager(), "Hidden_Speaker_Fragment");
        }
    }

    private void resetIntercomWiFi() {
        // Dialog colours follow the theme: white on black with grey 155 text when dark, black on
        // white with grey 100 text when light.
        int titleColor = (Utils.darkMode) ? Color.WHITE : Color.BLACK;
        int backgroundColor = (Utils.darkMode) ? Color.BLACK : Color.WHITE;
        int cc = (Utils.darkMode) ? 155 : 100;
        int contentColor = Color.rgb(cc, cc, cc);

        new MaterialDialog.Builder(activity)
                .titleColor(titleColor)
                .backgroundColor(backgroundColor)
                .contentColor(contentColor)
                .title(R.string.app_name)
                .content(getString(R.string.intercomwifi_reset_intercomwifi) + "?")
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.intercomwifi_OK)
                .onPositive((dialog, which) -> {
                    // Each default is written to its Utils field and to the editor, and visible
                    // widgets are updated to match; the editor is applied once after every key is
                    // set.
                    SharedPreferences.Editor editor = Utils.sharedPref.edit();

                    // The intercom volume has no control on this screen, so it is only stored.
                    Utils.intercomVolume = 22;
                    editor.putInt(activity.getString(R.string.key_intercom_volume), Utils.intercomVolume);

                    Utils.startToneIndex = 0;
                    editor.putInt(activity.getString(R.string.key_start_tone_index), Utils.startToneIndex);
                    startToneSpinner.setSelection(0);

                    Utils.messageVoiceIndex = 0;
                    editor.putInt(activity.getString(R.string.key_message_voice_index), Utils.messageVoiceIndex);
                    messageVoiceSpinner.setSelection(0);

                    Utils.restorePlayback = true;
                    editor.putBoolean(getString(R.string.key_restore_playback), Utils.restorePlayback);
                    swRestorePlayback.setChecked(Utils.restorePlayback);

                    Utils.darkMode = false;
                    editor.putBoolean(getString(R.string.key_dark_mode), Utils.darkMode);
                    // If dark mode was on, this setChecked fires the dark-mode listener, which
                    // also saves the value and switches to the light theme.
                    swDarkMode.setChecked(Utils.darkMode);

                    Utils.enabledStartTone = false;
                    editor.putBoolean(getString(R.string.key_enabled_start_tone), Utils.enabledStartTone);

                    // English ui
                    if (Utils.langCode.equalsIgnoreCase("en")) {
                        Utils.englishUI = 0;
                        changeLang("en");
                        swEnglishUI.setChecked(true);
                    } else {
                        Utils.englishUI = 1;
                        changeLang(Utils.langCode);
                        swEnglishUI.setChecked(false);
                    }
                    editor.putInt(getString(R.string.key_english_ui), Utils.englishUI);

                    editor.apply();

                    // The light theme and navigation bar colour are applied directly, because the
                    // switch listener runs only when the checked state actually changes.
                    activity.setTheme(R.style.theme_light);
                    activity.getWindow().setNavigationBarColor(getResources().getColor(R.color.navi_light));

                    FragmentManager fm = activity.getSupportFragmentManager();
                    // The rebuild brings the new theme, language and reset values into a fresh
                    // view.
                    fm.beginTransaction().detach(this).commitNowAllowingStateLoss();
                    fm.beginTransaction().attach(this).commitNowAllowingStateLoss();

                    updateBottomNavColor();

                    activity.showToast(R.string.intercomwifi_done);
                    dialog.dismiss();
                })
                .negativeText(R.string.intercomwifi_cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .positiveColorRes(R.color.blue)
                .negativeColorRes(R.color.red)
                .show();
    }

    private void rediscoverWiFiSpeakers() {
        int titleColor = (Utils.darkMode) ? Color.WHITE : Color.BLACK;
        int backgroundColor = (Utils.darkMode) ? Color.BLACK : Color.WHITE;
        int cc = (Utils.darkMode) ? 155 : 100;
        int contentColor = Color.rgb(cc, cc, cc);

        new MaterialDialog.Builder(activity)
                .titleColor(titleColor)
                .backgroundColor(backgroundColor)
                .contentColor(contentColor)
                .title(R.string.app_name)
                .content(getString(R.string.intercomwifi_rediscover_wifi_speakers) + "?")
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.intercomwifi_OK)
                .onPositive((dialog, which) -> {
                    // The speaker search itself runs in the activity; this dialog only asks for
                    // confirmation.
                    activity.rediscoverWiFiSpeakers();
                    dialog.dismiss();
                })
                .negativeText(R.string.intercomwifi_cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .positiveColorRes(R.color.blue)
                .negativeColorRes(R.color.red)
                .show();
    }

    /**
     * Sets the language on the fragment's resources through Program.setAppLanguage, then rebuilds
     * this fragment so its strings reload. The bottom menu lives in the activity, so it is
     * refreshed on its own.
     */
    private void changeLang(final String lang) {
        activity.runOnUiThread(() -> {
            Program.setAppLanguage(getResources(), lang);

            FragmentManager fm = activity.getSupportFragmentManager();
            fm.beginTransaction().detach(this).commitNowAllowingStateLoss();
            fm.beginTransaction().attach(this).commitNowAllowingStateLoss();

            activity.refreshNaviBottomMenu();
        });
    }

    /**
     * Sets the bottom navigation background and a two-state colour list for item text and icons.
     * The checked item is red in both themes; only the background and the unchecked grey change.
     */
    private void updateBottomNavColor() {
        if (Utils.darkMode) {
            activity.vBottomNav.setBackgroundColor(Color.rgb(22, 22, 22));

            // ColorStateList uses the first entry whose state matches; a negative attribute means
            // "not checked", so unchecked items get the first colour and the checked item the
            // second.
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_checked},
                    new int[]{android.R.attr.state_checked}
            };
            int[] colors = new int[]{
                    Color.rgb(122, 122, 122),
                    Color.rgb(230, 33, 23)
            };
            ColorStateList csl = new ColorStateList(states, colors);
            activity.vBottomNav.setItemTextColor(csl);
            activity.vBottomNav.setItemIconTintList(csl);
        } else {
            activity.vBottomNav.setBackgroundColor(Color.rgb(240, 240, 240));

            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_checked},
                    new int[]{android.R.attr.state_checked}
            };
            int[] colors = new int[]{
                    Color.rgb(82, 82, 82),
                    Color.rgb(230, 33, 23)
            };
            ColorStateList csl = new ColorStateList(states, colors);
            activity.vBottomNav.setItemTextColor(csl);
            activity.vBottomNav.setItemIconTintList(csl);
        }
    }
}
