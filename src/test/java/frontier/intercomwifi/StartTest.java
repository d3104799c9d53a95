/*
 * Checks startup and navigation. The activity opens on Intercom with the bottom navigation shown,
 * switches to Info and Settings through that navigation, and Back returns it to Intercom. The
 * second test puts each screen that holds a list through rebuild(), which detaches and reattaches
 * its fragment. A fresh view must appear whose RecyclerView again has a layout manager. Host is
 * built before each test and closed after it, while each test calls start itself.
 */
package frontier.intercomwifi;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import frontier.intercomwifi.Activity.MainActivity;
import frontier.intercomwifi.Fragment.HiddenSpeakerFragment;
import frontier.intercomwifi.Fragment.InfoFragment;
import frontier.intercomwifi.Fragment.IntercomFragment;
import frontier.intercomwifi.Fragment.LangFragment;
import frontier.intercomwifi.Fragment.SettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(true);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void startsOnIntercomAndSwitchesTabs() {
        MainActivity activity = host.start();
        // By the time start returns, shared preferences and the bold font have been loaded into
        // Utils.
        assertNotNull(Utils.sharedPref);
        assertNotNull(Utils.boldPanton);
        assertTrue(activity.intercomFragment.isVisible());
        assertEquals(View.VISIBLE, activity.vBottomNav.getVisibility());
        assertEquals(R.id.navigation_intercom, activity.nSelectedItem);

        activity.vBottomNav.setSelectedItemId(R.id.navigation_info);
        host.run(50);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof InfoFragment);

        activity.vBottomNav.setSelectedItemId(R.id.navigation_settings);
        host.run(50);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);

        // Back from Settings goes straight to Intercom, not to the previously shown Info, and
        // marks the Intercom menu item again.
        activity.onBackPressed();
        host.run(50);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof IntercomFragment);
        assertTrue(activity.vBottomNav.getMenu().findItem(R.id.navigation_intercom).isChecked());
    }

    @Test
    public void screensWithListsCanRebuildTheirViews() {
        MainActivity activity = host.start();
        FragmentManager fm = activity.getSupportFragmentManager();
        rebuild(fm, activity.intercomFragment, R.id.speaker_list);
        // The hidden-speakers dialog is shown directly, so its list is rebuilt even with no hidden
        // speakers.
        HiddenSpeakerFragment.newInstance().show(fm, "Hidden_Speaker_Fragment");
        host.run(50);
        rebuild(fm, fm.findFragmentByTag("Hidden_Speaker_Fragment"), R.id.hidden_speaker_list);
        activity.selectInfo();
        host.run(50);
        rebuild(fm, activity.infoFragment, R.id.options_list);
        // The language list is put in the container with setFragment and found again by its tag.
        activity.setFragment(LangFragment.newInstance(), "Lang_Fragment");
        host.run(50);
        rebuild(fm, fm.findFragmentByTag("Lang_Fragment"), R.id.lang_list);
    }

    /** Detaches and attaches the fragment, as the fragment manager does when only its view goes. */
    private void rebuild(FragmentManager fm, Fragment fragment, int list) {
        View before = fragment.requireView();
        // commitNow runs each step at once, so the detach has removed the old view before the
        // attach creates a new one.
        fm.beginTransaction().detach(fragment).commitNow();
        fm.beginTransaction().attach(fragment).commitNow();
        assertNotSame(before, fragment.requireView());
        // A RecyclerView without a layout manager lays out no rows, so the rebuilt view must set
        // one again.
        assertNotNull(((RecyclerView) fragment.requireView().findViewById(list)).getLayoutManager());
    }
}
