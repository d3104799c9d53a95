/*
 * Checks that startup reads the remote JSON config once and applies its notice, rate,
 * purchase-share and TTS-key sections according to their version limits. It also checks that an
 * update is offered only when the version to compare is newer than the app. Each test has
 * WebServers serve a config and a store version, then starts the app through Host. It then reads
 * the alert dialogs that are showing and the Utils fields once the store page has been requested.
 */
package frontier.intercomwifi;

import android.app.AlertDialog;
import android.app.Dialog;

import frontier.intercomwifi.Activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.WebServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The remote config read once at start, and the update check against the store page. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    /**
     * Requests are recorded as host plus path with no scheme, so these constants compare directly
     * with web.requests().
     */
    private static final String DROPBOX = "dl.dropboxusercontent.com/s/EXAMPLE_SHARE_ID/IntercomWiFi_Android.json";
    private static final String STORE = "play.google.com/store/apps/details?id=frontier.intercomwifi";
    private Host host;
    private WebServers web;

    @Before
    public void setUp() throws Exception {
        web = new WebServers();
        host = new Host(true);
    }

    @After
    public void tearDown() {
        host.close();
        web.close();
    }

    /** Starts the app on this config and store page and returns the messages of the dialogs shown once both were read. */
    private List<String> start(String notice, String maxVersion, String latest, String storeVersion) {
        // The notice section's max_version stays at 2.0, while rate and purchase_share_shown take
        // maxVersion. With the app at 1.1.0, a maxVersion of 1.1.0 applies those two sections and
        // 1.0.9 leaves their defaults: Push, false and 3.
        web.config = "{'latest_version':'" + latest + "','notice':{'max_version':'2.0','message':'" + notice + "'},"
                + "'rate':{'max_version':'" + maxVersion + "','rate_method':'no'},"
                + "'purchase_share_shown':{'max_version':'" + maxVersion + "','device_limit_num':5},'tts_key':'K1'}";
        web.storeVersion = storeVersion;
        host.start();
        // The store page is fetched after the config, so its request shows both reads have begun.
        // The extra second lets the dialogs they raise appear.
        assertTrue(host.runUntil(() -> web.requests().contains(STORE), 10000));
        host.run(1000);
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) messages.add(shadowOf((AlertDialog) dialog).getMessage().toString());
        }
        return messages;
    }

    private String update(String version) {
        return String.format(host.app.getString(R.string.intercomwifi_update), version);
    }

    @Test
    public void newNoticeAndSettingsAreTakenOnceAndNewerStoreVersionOffersUpdate() {
        // The config's latest 1.0.0 is older than the store's 1.2.0, and the update dialog names
        // 1.2.0, the store version.
        List<String> dialogs = start("Sonos Move supported", "1.1.0", "1.0.0", "1.2.0");
        assertTrue(dialogs.toString(), dialogs.contains("Sonos Move supported") && dialogs.contains(update("1.2.0")));
        assertEquals(2, dialogs.size());
        assertEquals("Sonos Move supported", Utils.sharedPref.getString(host.app.getString(R.string.key_notice), null));
        assertEquals(Utils.RateMethod.No, Utils.rateMethod);
        assertTrue(Utils.shownPurchaseShare);
        assertEquals(5, Utils.nPurchaseShareDeviceLimit);
        assertEquals("K1", Utils.ttsKey);

        MainActivity activity = host.activity;
        activity.vBottomNav.setSelectedItemId(R.id.navigation_info);
        host.run(100);
        activity.vBottomNav.setSelectedItemId(R.id.navigation_intercom);
        host.run(500);
        // Switching tabs away and back must not read the config or the store page again, so there
        // is exactly one request for each.
        assertEquals(List.of(DROPBOX, STORE), web.requests());
    }

    @Test
    public void sameNoticeAndOutdatedSectionsAreIgnoredSecondUrlServesWhenFirstFails() {
        // This differs from the served notice only in letter case, and no notice dialog appears,
        // so the notice comparison ignores case.
        Utils.previousNotice = "SONOS MOVE supported"; // as App.onCreate loads it from key_notice
        web.down.add("dl.dropboxusercontent.com");
        // The store reply is not a version number, so the update check uses the config's
        // latest_version, 1.2.0.
        List<String> dialogs = start("Sonos Move supported", "1.0.9", "1.2.0", "Varies with device");
        assertEquals(List.of(update("1.2.0")), dialogs);
        assertFalse(Utils.sharedPref.contains(host.app.getString(R.string.key_notice)));
        assertEquals(Utils.RateMethod.Push, Utils.rateMethod);
        assertFalse(Utils.shownPurchaseShare);
        assertEquals(3, Utils.nPurchaseShareDeviceLimit);
        assertEquals("K1", Utils.ttsKey);
        List<String> requests = web.requests();
        assertEquals(DROPBOX, requests.get(0));
        // With the first host down, the config comes from the second URL.
        assertTrue(requests.get(1), requests.get(1).startsWith("onedrive.live.com/download?cid="));
    }

    @Test
    public void emptyNoticeAndMissingStoreVersionFallingBackToConfigVersionNotNewerShowNothing() {
        // With no store version, the config's 1.1.0 equals the app version, so there is no update,
        // and an empty notice raises no dialog.
        assertEquals(List.of(), start("", "1.0.9", "1.1.0", null));
    }

    @Test
    public void storeVersionNotNewerShowsNoUpdateEvenIfConfigVersionIs() {
        // When the store gives a version, its 1.1.0 decides, even though the config says 1.3.0.
        assertEquals(List.of(), start("", "1.0.9", "1.3.0", "1.1.0"));
    }
}
