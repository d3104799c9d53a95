package frontier.intercomwifi;

import android.view.View;

import frontier.intercomwifi.Activity.MainActivity;
import frontier.intercomwifi.Fragment.InfoFragment;
import frontier.intercomwifi.Fragment.IntercomFragment;
import frontier.intercomwifi.Fragment.SettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

        activity.onBackPressed();
        host.run(50);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof IntercomFragment);
        assertTrue(activity.vBottomNav.getMenu().findItem(R.id.navigation_intercom).isChecked());
    }
}
