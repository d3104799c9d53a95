/*
 * Covers the per-speaker settings dialog and the Hidden speakers list, using two renderers found
 * by discovery. setUp waits until both are known and both rows show on the Intercom list. row()
 * scans the visible children of that list by title, so it returns null for a speaker that is
 * hidden, renamed or not laid out. rename goes from the speaker row to the settings dialog to the
 * rename dialog, checking that each shows the current name before typing the new one. confirm
 * checks the start of the latest AlertDialog's message before a test presses its buttons. Saved
 * state is read back through Program.loadMap, Utils.sharedPref and Utils fields keyed by each
 * renderer's udn.
 */
package frontier.intercomwifi;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import frontier.intercomwifi.Activity.MainActivity;
import frontier.intercomwifi.Fragment.RenameFragment;
import frontier.intercomwifi.Fragment.SpeakerSettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import stubs.host.Renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A speaker's settings (rename, hide, help) and Settings > Hidden speakers. */
@RunWith(RobolectricTestRunner.class)
public class SpeakerSettingsTest {
    private Host host;
    private Renderer den;
    private Renderer hall;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        den = new Renderer("Den", "Renderer X1", true);
        hall = new Renderer("Hall", "Renderer H", true);
        Host.searchFor(den, hall);
        host = new Host(true);
        activity = host.start();
        // Rows are checked as well as Utils.allSpeakers because the tests click on the rows
        // themselves; the wait allows up to 20 s.
        assertTrue(host.runUntil(() -> Utils.allSpeakers.size() == 2 && !Utils.discovering && row("Den") != null && row("Hall") != null, 20000));
    }

    @After
    public void tearDown() {
        host.close();
        den.close();
        hall.close();
    }

    /** The row whose title shows this name, or null. */
    private View row(String name) {
        RecyclerView list = activity.findViewById(R.id.speaker_list);
        // Null when the Intercom list is not in the activity's layout, for example while another
        // tab is showing.
        if (list == null) return null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(R.id.speaker_item);
            // Rows whose item view is not visible are skipped, so a hidden speaker counts as
            // absent.
            if (row.getVisibility() == View.VISIBLE && name.equals(((TextView) row.findViewById(R.id.speaker_item_title)).getText().toString()))
                return row;
        }
        return null;
    }

    private View dialog(String tag) {
        // Lets a just-requested dialog be added before the lookup; if it is missing, the tag
        // becomes the assertion message.
        host.run(50);
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return fragment.requireView();
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
        host.run(50);
    }

    private void rename(String speaker, String newName) {
        assertTrue(host.runUntil(() -> row(speaker) != null, 2000));
        click(row(speaker), R.id.speaker_item_settings);
        View settings = dialog("Speaker_Settings_Fragment");
        assertEquals(speaker, ((TextView) settings.findViewById(R.id.message_title)).getText().toString());
        click(settings, R.id.rename_button);
        View rename = dialog("Rename_Fragment");
        EditText name = rename.findViewById(R.id.speaker_name);
        assertEquals(speaker, name.getText().toString());
        name.setText(newName);
        click(rename, R.id.rename_ok);
        // The rename dialog closes on OK even when the name is refused, which the refused-name
        // test depends on when it calls rename twice.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Rename_Fragment"));
    }

    private AlertDialog confirm(int message) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Checks only the start of the message, so a dialog whose text goes on past the string
        // resource still matches.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(activity.getString(message)));
        return dialog;
    }

    @Test
    public void renamedNameIsShownSavedAndKeptAfterRediscovery() {
        // The surrounding spaces are trimmed: "  Study " is saved as Study under the Den
        // renderer's udn.
        rename("Den", "  Study ");
        assertEquals(activity.getString(R.string.intercomwifi_renamed), ShadowToast.getTextOfLatestToast());
        assertEquals("Study", Program.loadMap(activity.getString(R.string.key_renamed_speakers)).get(den.udn()));
        assertTrue(host.runUntil(() -> row("Study") != null, 2000));

        activity.vBottomNav.setSelectedItemId(R.id.navigation_settings);
        host.run(50);
        activity.findViewById(R.id.rediscover_wifi_speakers_button).performClick();
        // Confirming rediscovery drops speakers from Utils.allSpeakers at once, so fewer than two
        // remain; the wait below needs both to come back.
        confirm(R.string.intercomwifi_rediscover_wifi_speakers).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Utils.allSpeakers.size() < 2);
        assertTrue(host.runUntil(() -> Utils.allSpeakers.size() == 2 && !Utils.discovering, 10000));
        // After rediscovery the Den renderer shows Study again, so the saved name is applied to a
        // newly found speaker.
        assertEquals("Study", Utils.allSpeakers.get(den.udn()).name);

        activity.vBottomNav.setSelectedItemId(R.id.navigation_intercom);
        assertTrue(host.runUntil(() -> row("Study") != null && row("Hall") != null, 2000));
    }

    @Test
    public void renameRejectsTheSameNameAndAnEmptyOne() {
        // The comparison ignores case: DEN counts as no change to Den and is refused with its own
        // toast.
        rename("Den", "DEN");
        assertEquals(activity.getString(R.string.intercomwifi_no_change), ShadowToast.getTextOfLatestToast());
        rename("Den", "   ");
        assertEquals(activity.getString(R.string.intercomwifi_null_name), ShadowToast.getTextOfLatestToast());
        assertEquals("Den", Utils.allSpeakers.get(den.udn()).name);
        // Neither refused rename writes the renamed-speakers key at all.
        assertFalse(Utils.sharedPref.contains(activity.getString(R.string.key_renamed_speakers)));
    }

    @Test
    public void hiddenSpeakerLeavesTheListUntilHiddenSpeakersShowsItAgain() {
        String key = activity.getString(R.string.key_hidden_speakers);
        activity.vBottomNav.setSelectedItemId(R.id.navigation_settings);
        host.run(50);
        activity.findViewById(R.id.hidden_speakers_container).performClick();
        host.run(50);
        // With nothing hidden, opening Hidden speakers only shows a toast, and no dialog is added.
        assertEquals(activity.getString(R.string.intercomwifi_no_hidden_speakers), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Hidden_Speaker_Fragment"));

        activity.vBottomNav.setSelectedItemId(R.id.navigation_intercom);
        assertTrue(host.runUntil(() -> row("Hall") != null, 2000));
        click(row("Hall"), R.id.speaker_item_settings);
        click(dialog("Speaker_Settings_Fragment"), R.id.hide_button);
        assertEquals(activity.getString(R.string.intercomwifi_done), ShadowToast.getTextOfLatestToast());
        // Hiding saves the udn in a string set and lowers the shown count from 2 to 1.
        assertEquals(Set.of(hall.udn()), Utils.sharedPref.getStringSet(key, null));
        assertEquals(1, Utils.nShownSpeakers);
        assertTrue(host.runUntil(() -> row("Hall") == null && row("Den") != null, 2000));

        activity.vBottomNav.setSelectedItemId(R.id.navigation_settings);
        host.run(50);
        activity.findViewById(R.id.hidden_speakers_container).performClick();
        View hidden = dialog("Hidden_Speaker_Fragment");
        RecyclerView list = hidden.findViewById(R.id.hidden_speaker_list);
        assertTrue(host.runUntil(() -> list.getChildCount() == 1, 2000));
        assertEquals("Hall", ((TextView) list.getChildAt(0).findViewById(R.id.hidden_speaker_item_title)).getText().toString());
        // Tapping the hidden row switches its icon to the seen drawable, which is checked through
        // the resource id that Robolectric records.
        list.getChildAt(0).findViewById(R.id.hidden_speaker_item).performClick();
        assertTrue(host.runUntil(() -> shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.hidden_speaker_item_unseen))
                .getDrawable()).getCreatedFromResId() == R.mipmap.seen, 2000));
        click(hidden, R.id.apply_button);
        assertEquals(activity.getString(R.string.intercomwifi_applied), ShadowToast.getTextOfLatestToast());
        // Apply empties both the in-memory set and the saved one, and the shown count returns to
        // 2.
        assertTrue(Utils.hiddenSpeakers.isEmpty());
        assertTrue(Utils.sharedPref.getStringSet(key, null).isEmpty());
        assertEquals(2, Utils.nShownSpeakers);
    }

    @Test
    public void dialogsThatTheSystemRebuildsWithoutTheirSpeakerClose() {
        FragmentManager fm = activity.getSupportFragmentManager();
        // Both dialogs are created without a speaker, as the system does when it rebuilds them,
        // and must dismiss themselves within the 100 ms run.
        new SpeakerSettingsFragment().show(fm, "Speaker_Settings_Fragment");
        new RenameFragment().show(fm, "Rename_Fragment");
        host.run(100);
        assertNull(fm.findFragmentByTag("Speaker_Settings_Fragment"));
        assertNull(fm.findFragmentByTag("Rename_Fragment"));
    }

    @Test
    public void helpDialogsExplainAndClose() {
        click(row("Den"), R.id.speaker_item_settings);
        View settings = dialog("Speaker_Settings_Fragment");
        // Each pair holds a help button and the string its dialog message must start with; the
        // negative button closes the help dialog while the settings dialog stays open for the next
        // pass.
        for (int[] help : new int[][]{{R.id.rename_help_button, R.string.intercomwifi_rename_help}, {R.id.hide_help_button, R.string.intercomwifi_hide_help}}) {
            click(settings, help[0]);
            AlertDialog dialog = confirm(help[1]);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            assertFalse(dialog.isShowing());
        }
        click(settings, R.id.close_button);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Speaker_Settings_Fragment"));
    }
}
