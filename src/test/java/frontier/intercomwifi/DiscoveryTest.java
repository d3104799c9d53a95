/*
 * Runs UPnP discovery against StandInSpeaker devices named in the cling.search.targets property,
 * then checks the speaker list, its buttons and the Utils counters. Each test first creates its
 * speakers through speaker(). start then passes all of them as search targets, builds a Host with
 * the microphone granted, and waits until allSpeakers holds the expected count and discovering is
 * false. tearDown closes the host, which resets the Utils state, and then every speaker. The last
 * test uses OrderedHashMap alone, without a host.
 */
package frontier.intercomwifi;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import frontier.intercomwifi.Activity.MainActivity;
import frontier.intercomwifi.Model.OrderedHashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.host.Renderer;
import stubs.host.StandInSpeaker;
import stubs.host.ZonePlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    private Host host;
    /**
     * Holds every speaker made in a test, in creation order. Each search passes all of them, and
     * tearDown closes each one.
     */
    private final List<StandInSpeaker> speakers = new ArrayList<>();

    private <T extends StandInSpeaker> T speaker(T speaker) {
        speakers.add(speaker);
        return speaker;
    }

    private MainActivity start(int expectedSpeakers) throws Exception {
        Host.searchFor(speakers.toArray(new StandInSpeaker[0]));
        host = new Host(true);
        MainActivity activity = host.start();
        // The count and the flag are checked together on the main thread, for up to ten seconds.
        // The short run that follows lets the list bind its rows.
        assertTrue(host.runUntil(() -> Utils.allSpeakers.size() == expectedSpeakers && !Utils.discovering, 10000));
        host.run(100);
        return activity;
    }

    @After
    public void tearDown() {
        if (host != null) host.close();
        for (StandInSpeaker speaker : speakers) speaker.close();
    }

    private List<String> shownRows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.speaker_list);
        List<String> rows = new ArrayList<>();
        // Only rows laid out as children of the list are read, and a row whose speaker_item is not
        // VISIBLE is skipped. That is how hidden speakers drop out of this list.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(R.id.speaker_item);
            if (row.getVisibility() == View.VISIBLE) {
                rows.add(((TextView) row.findViewById(R.id.speaker_item_title)).getText() + " / "
                        + ((TextView) row.findViewById(R.id.speaker_item_model)).getText());
            }
        }
        return rows;
    }

    @Test
    public void findsZonesAndRenderersWithRenamedNamesAndWithoutHiddenOnes() throws Exception {
        ZonePlayer zone = speaker(new ZonePlayer("Kitchen", "Sonos One"));
        Renderer renderer = speaker(new Renderer("Living Room TV", "Renderer X1", true));
        Renderer hidden = speaker(new Renderer("Garage", "Renderer G", true));
        speaker(new Renderer("Clock", "Clock 1", false));
        // Renames and hides are keyed by UDN and set before start, so the first discovery applies
        // them.
        Utils.renamedSpeakers.put(renderer.udn(), "Den");
        Utils.hiddenSpeakers.add(hidden.udn());

        // Three of the four speakers enter allSpeakers: the hidden one is kept but not shown, and
        // the clock is left out.
        MainActivity activity = start(3);

        assertTrue(shownRows(activity).containsAll(List.of("Kitchen / Sonos One", "Den / Renderer X1")));
        assertEquals(2, shownRows(activity).size());
        assertEquals(2, Utils.nShownSpeakers);
        // The loading indicator is gone once discovery has ended.
        assertEquals(View.GONE, activity.findViewById(R.id.speaker_load).getVisibility());
        // The clock has no AVTransport or RenderingControl, so only its model is recorded.
        assertEquals("Clock 1", Program.loadMap(activity.getString(R.string.key_device_models)).get(speakers.get(3).udn()));
    }

    @Test
    public void rowsAndConnectAllToggleSpeakers() throws Exception {
        speaker(new ZonePlayer("Kitchen", "Sonos One"));
        speaker(new Renderer("Living Room TV", "Renderer X1", true));
        MainActivity activity = start(2);
        RecyclerView list = activity.findViewById(R.id.speaker_list);
        ImageButton connectAll = activity.findViewById(R.id.toolbar_connect_all);

        // Tapping the title toggles a speaker just as its mark does. With one of two speakers
        // active, connect-all shows connect_all_no.
        list.getChildAt(0).findViewById(R.id.speaker_item_title).performClick();
        host.run(50);
        assertEquals(1, Utils.nActiveSpeakers);
        assertTrue(Utils.allSpeakers.getValue(0).active);
        assertEquals(R.mipmap.connect_all_no, shadowOf(connectAll.getDrawable()).getCreatedFromResId());

        list.getChildAt(1).findViewById(R.id.speaker_item_mark).performClick();
        host.run(50);
        assertEquals(2, Utils.nActiveSpeakers);
        assertEquals(R.mipmap.connect_all_yes, shadowOf(connectAll.getDrawable()).getCreatedFromResId());

        // With every speaker active, connect-all turns them all off. Pressed again, it turns all
        // on and each mark shows checked.
        connectAll.performClick();
        host.run(50);
        assertEquals(0, Utils.nActiveSpeakers);
        assertFalse(Utils.allSpeakers.getValue(1).active);

        connectAll.performClick();
        host.run(50);
        assertEquals(2, Utils.nActiveSpeakers);
        assertEquals(R.mipmap.checked, shadowOf(((ImageButton) list.getChildAt(0).findViewById(R.id.speaker_item_mark)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pullToRefreshAndDiscoverMoreFindNewSpeakers() throws Exception {
        speaker(new Renderer("Living Room TV", "Renderer X1", true));
        MainActivity activity = start(1);

        speaker(new Renderer("Bedroom", "Renderer B", true));
        // The widened target list must be set before the refresh, which starts a new search and
        // shows the loader at once.
        Host.searchFor(speakers.toArray(new StandInSpeaker[0]));
        activity.intercomFragment.onRefresh();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.speaker_load).getVisibility());
        assertTrue(host.runUntil(() -> Utils.allSpeakers.size() == 2 && !Utils.discovering, 10000));

        speaker(new ZonePlayer("Kitchen", "Sonos One"));
        Host.searchFor(speakers.toArray(new StandInSpeaker[0]));
        // Discover More starts the same search from the toolbar, and the new zone joins the two
        // speakers already listed.
        activity.findViewById(R.id.toolbar_discover_more).performClick();
        assertTrue(host.runUntil(() -> Utils.allSpeakers.size() == 3 && !Utils.discovering, 10000));
        assertEquals(3, shownRows(activity).size());
    }

    @Test
    public void sameModelTwiceShowsThePairedNoticeOnce() throws Exception {
        speaker(new Renderer("Left", "Play Bar", true));
        speaker(new Renderer("Right", "Play Bar", true));
        speaker(new Renderer("Centre", "Play Bar", true));
        MainActivity activity = start(3);

        // Three speakers of one model still raise the paired notice only once, and the shown state
        // is saved under key_paired_speakers.
        int notices = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null && message.getText().toString().equals(activity.getString(R.string.intercomwifi_paired_issue))) notices++;
        }
        assertEquals(1, notices);
        assertTrue(Utils.sharedPref.getBoolean(activity.getString(R.string.key_paired_speakers), false));
    }
    @Test
    public void zoneReplyThatFailsToParseStillEndsTheWait() throws Exception {
        ZonePlayer zone = speaker(new ZonePlayer("Kitchen", "Sonos One"));
        // A second member whose port is not a number makes the group-state parse throw.
        zone.otherMembers = "<ZoneGroupMember UUID=\"RINCON_B\" Location=\"http://127.0.0.1:14OO/xml/device_description.xml\" ZoneName=\"Porch\"/>";
        Host.searchFor(zone);
        host = new Host(true);
        MainActivity activity = host.start();
        // The zone itself is still added even though its group reply fails to parse.
        assertTrue(host.runUntil(() -> Utils.allSpeakers.containsKey(zone.udn()), 10000));
        // The main looper stays still here, as its next discovery check would wait on the flag.
        long end = System.currentTimeMillis() + 3000;
        while (Utils.discoveryProcessing && System.currentTimeMillis() < end) Thread.sleep(10);
        assertFalse(Utils.discoveryProcessing);
        // Once processing has cleared, the looper runs again so discovery can end and the list can
        // show only the zone.
        assertTrue(host.runUntil(() -> !Utils.discovering, 5000));
        host.run(100);
        assertEquals(List.of("Kitchen / Sonos One"), shownRows(activity));
    }

    @Test
    public void speakerOrderStaysWhenSpeakersArePutAgain() {
        OrderedHashMap<String, String> map = new OrderedHashMap<>();
        map.put("a", "A");
        map.put("b", "B");
        map.put("c", "C");
        // swap reorders by index. Putting an existing key replaces its value in place, and a new
        // key goes last, so a, b, c after swap(0, 2) and the two puts reads c, b, a, d.
        map.swap(0, 2);
        map.put("b", "B2");
        map.put("d", "D");
        assertEquals(List.of("c", "b", "a", "d"), List.of(map.getKey(0), map.getKey(1), map.getKey(2), map.getKey(3)));
        assertEquals("B2", map.getValue(1));
    }
}
