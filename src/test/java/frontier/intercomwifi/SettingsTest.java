/*
 * Exercises the Settings screen through its widgets and checks each change directly in shared
 * preferences through Utils.sharedPref. The first test then simulates a fresh process: it clears
 * the Utils fields, calls App.onCreate again and starts a new activity to see the saved values
 * return. settings() switches the bottom navigation to Settings, while view() looks ids up in
 * whatever view the settings fragment has at that moment, which matters because turning on dark
 * mode gives the fragment a new view. The reset test confirms only on its second try, after
 * cancelling once. The language test runs with a German device locale, so the English-interface
 * switch appears.
 */
package frontier.intercomwifi;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.R.attr;

import frontier.intercomwifi.Activity.MainActivity;
import frontier.intercomwifi.Fragment.SettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.host.PhoneSpeaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Settings screen saves each choice at once; the choices come back on the next start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Host host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        System.setProperty("cling.search.targets", "127.0.0.1:9");
        host = new Host(true);
        activity = host.start();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private View settings() {
        activity.vBottomNav.setSelectedItemId(R.id.navigation_settings);
        host.run(50);
        return activity.settingsFragment.requireView();
    }

    /**
     * Looks ids up in the fragment's current view on every call rather than in a saved one, so
     * lookups keep working after a theme change rebuilds the screen.
     */
    private <T extends View> T view(int id) {
        return activity.settingsFragment.requireView().findViewById(id);
    }

    private int prefInt(int key) {
        // Returns -9 when the key is missing, so an assertion expecting 0, 1 or 22 fails if
        // nothing was saved.
        return Utils.sharedPref.getInt(activity.getString(key), -9);
    }

    private boolean prefBool(int key) {
        // A missing key reads as false, so assertTrue on this proves the value was written; the
        // assertFalse checks read with a true default for the same reason.
        return Utils.sharedPref.getBoolean(activity.getString(key), false);
    }

    private int themeColorPrimary() {
        TypedValue value = new TypedValue();
        // Resolves colorPrimary through the activity's current theme, so the result follows
        // whichever of the light or dark theme is applied.
        activity.getTheme().resolveAttribute(attr.colorPrimary, value, true);
        return value.data;
    }

    @Test
    public void choicesAreSavedAtOnceAndComeBackOnTheNextStart() throws Exception {
        settings();
        // With an English device the English-interface switch stays hidden, and no tone player
        // exists until a tone is chosen.
        assertEquals(View.GONE, view(R.id.english_ui).getVisibility());
        assertNull(ReflectionHelpers.getField(activity.settingsFragment, "player"));

        ((Spinner) view(R.id.start_tone_spinner)).setSelection(2);
        host.run(50);
        assertEquals(2, prefInt(R.string.key_start_tone_index));
        PhoneSpeaker tone = Shadow.extract(ReflectionHelpers.getField(activity.settingsFragment, "player"));
        assertArrayEquals(activity.getAssets().open("tones/tone_3.mp3").readAllBytes(), tone.clip());
        assertEquals(ShadowMediaPlayer.State.STARTED, tone.getState());

        ((Spinner) view(R.id.message_voice_spinner)).setSelection(1);
        host.run(50);
        assertEquals(1, prefInt(R.string.key_message_voice_index));
        view(R.id.restore_playback).performClick();
        // Read with a true default, so false can only come from a saved value.
        assertFalse(Utils.sharedPref.getBoolean(activity.getString(R.string.key_restore_playback), true));

        // Kept so that the check below can prove that turning on dark mode gave the fragment a new
        // view.
        View lightScreen = activity.settingsFragment.requireView();
        view(R.id.dark_mode).performClick();
        host.run(50);
        assertTrue(prefBool(R.string.key_dark_mode));
        assertNotSame(lightScreen, activity.settingsFragment.requireView());
        int dark = activity.getColor(R.color.navi_dark);
        assertEquals(dark, themeColorPrimary());
        assertEquals(dark, activity.getWindow().getNavigationBarColor());
        // The bottom navigation background becomes rgb(22,22,22) in dark mode; the reset test
        // expects rgb(240,240,240) for light.
        assertEquals(Color.rgb(22, 22, 22), ((ColorDrawable) activity.vBottomNav.getBackground()).getColor());

        // A new process: App.onCreate reads the saved values back, then the next activity shows them.
        Utils.startToneIndex = 0;
        Utils.messageVoiceIndex = 0;
        Utils.restorePlayback = true;
        Utils.darkMode = false;
        ((App) host.app).onCreate();
        activity = host.start();
        // The dark navigation-bar colour is already in place when the activity starts, before
        // Settings is opened.
        assertEquals(dark, activity.getWindow().getNavigationBarColor());
        settings();
        assertEquals(2, ((Spinner) view(R.id.start_tone_spinner)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) view(R.id.message_voice_spinner)).getSelectedItemPosition());
        assertFalse(((Switch) view(R.id.restore_playback)).isChecked());
        assertTrue(((Switch) view(R.id.dark_mode)).isChecked());
    }

    @Test
    public void resetRestoresTheDefaultsAfterAsking() {
        settings();
        ((Spinner) view(R.id.start_tone_spinner)).setSelection(3);
        host.run(50);
        view(R.id.dark_mode).performClick();
        host.run(50);
        // These two fields are set directly in Utils without touching a widget; the reset must
        // still save their defaults, volume 22 and start tone off.
        Utils.enabledStartTone = true;
        Utils.intercomVolume = 40;

        view(R.id.reset_intercomwifi_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling leaves every setting as it was, as the still-true darkMode shows.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Utils.darkMode);
        view(R.id.reset_intercomwifi_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(50);

        assertEquals(activity.getString(R.string.intercomwifi_done), ShadowToast.getTextOfLatestToast());
        assertEquals(22, prefInt(R.string.key_intercom_volume));
        assertEquals(0, prefInt(R.string.key_start_tone_index));
        assertEquals(0, prefInt(R.string.key_message_voice_index));
        assertEquals(0, prefInt(R.string.key_english_ui));
        assertTrue(prefBool(R.string.key_restore_playback));
        // Both flags are read with a true default, so false proves they were written and not
        // merely absent.
        assertFalse(Utils.sharedPref.getBoolean(activity.getString(R.string.key_dark_mode), true));
        assertFalse(Utils.sharedPref.getBoolean(activity.getString(R.string.key_enabled_start_tone), true));
        assertEquals(0, ((Spinner) view(R.id.start_tone_spinner)).getSelectedItemPosition());
        assertFalse(((Switch) view(R.id.dark_mode)).isChecked());
        assertEquals(activity.getColor(R.color.navi_light), themeColorPrimary());
        assertEquals(Color.rgb(240, 240, 240), ((ColorDrawable) activity.vBottomNav.getBackground()).getColor());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void englishUiSwitchShowsForAnotherDeviceLanguageAndSwitchesLanguage() {
        // With a German locale the app records "de" and stores 1 under the English-interface key
        // before the screen opens, and the resources stay German.
        assertEquals("de", Utils.langCode);
        assertEquals(1, prefInt(R.string.key_english_ui));
        assertEquals("de", activity.getResources().getConfiguration().locale.getLanguage());
        settings();
        Switch english = view(R.id.english_ui);
        assertEquals(View.VISIBLE, english.getVisibility());
        assertFalse(english.isChecked());

        // Turning the switch on stores 0 and switches the resources to English; turning it off
        // below stores 1 and returns them to German.
        english.performClick();
        host.run(50);
        assertEquals(0, prefInt(R.string.key_english_ui));
        assertEquals("en", activity.getResources().getConfiguration().locale.getLanguage());
        assertTrue(((Switch) view(R.id.english_ui)).isChecked());

        view(R.id.english_ui).performClick();
        host.run(50);
        assertEquals(1, prefInt(R.string.key_english_ui));
        assertEquals("de", activity.getResources().getConfiguration().locale.getLanguage());
    }
}
