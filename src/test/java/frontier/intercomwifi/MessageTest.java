/*
 * Drives the broadcast-message flow under Robolectric. setUp hands two speakers to Host.searchFor,
 * has the web stub serve a config that carries the speech key, and starts the app. It waits until
 * both speakers are known, discovery has ended and the key has loaded, then connects all. send
 * opens the message dialog, types the text and presses OK. Each test then checks what the web stub
 * was asked for, what each speaker fetched and played, and which fragments and toasts remain. The
 * app and the test share the static fields of Utils, so each test sets the flags it needs before
 * calling send.
 */
package frontier.intercomwifi;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Renderer;
import stubs.host.StandInSpeaker;
import stubs.host.WebServers;
import stubs.host.ZonePlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A typed message spoken by the text-to-speech service and played on the selected speakers. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    /**
     * Both speakers must be told to load exactly this URI: played() compares each
     * SetAVTransportURI call's CurrentURI with it character for character.
     */
    private static final String MESSAGE_URI = "http://127.0.0.1:2555/message.mp3";
    private Host host;
    private WebServers web;
    private ZonePlayer zone;
    private Renderer renderer;

    @Before
    public void setUp() throws Exception {
        zone = new ZonePlayer("Kitchen", "Sonos One");
        renderer = new Renderer("Living Room TV", "Renderer X1", true);
        Host.searchFor(zone, renderer);
        web = new WebServers();
        // The speech key from this config ends up in Utils.ttsKey, which setUp's wait below
        // requires, so the speech URLs asserted later carry key=K9.
        web.config = "{'tts_key':'K9'}";
        host = new Host(true);
        host.start();
        assertTrue(host.runUntil(() -> Utils.allSpeakers.size() == 2 && !Utils.discovering && "K9".equals(Utils.ttsKey), 10000));
        // Connects every speaker, which is why the first test expects both of them to fetch and
        // play the message.
        host.activity.findViewById(R.id.toolbar_connect_all).performClick();
    }

    @After
    public void tearDown() {
        host.close();
        web.close();
        zone.close();
        renderer.close();
    }

    /** Opens the message dialog, types the text and presses OK. */
    private void send(String text) {
        host.activity.findViewById(R.id.message_button).performClick();
        // Advances the host 100 ms so the dialog fragment has been added before findFragmentByTag
        // looks it up by tag.
        host.run(100);
        View dialog = ((DialogFragment) host.activity.getSupportFragmentManager().findFragmentByTag("Broadcast_Message_Fragment")).getView();
        ((EditText) dialog.findViewById(R.id.message_content)).setText(text);
        dialog.findViewById(R.id.message_ok).performClick();
        host.run(100);
    }

    private Fragment broadcast() {
        return host.activity.getSupportFragmentManager().findFragmentByTag("Broadcast_Fragment");
    }

    private List<String> speechRequests() {
        // Keeps only requests to the speech host, so config fetches do not count; an empty list
        // means no speech was requested.
        return web.requests().stream().filter(r -> r.startsWith("responsivevoice.org")).collect(Collectors.toList());
    }

    /**
     * The two anyMatch checks are independent: this needs a SetAVTransportURI with this URI and
     * some Play call, but not that Play came after the URI was set.
     */
    private static boolean played(StandInSpeaker speaker, String uri) {
        return speaker.calls().stream().anyMatch(c -> c.action().equals("SetAVTransportURI") && c.args().get("CurrentURI").equals(uri))
                && speaker.calls().stream().anyMatch(c -> c.action().equals("Play"));
    }

    @Test
    public void typedMessageIsSpokenAndPlayedOnEachSelectedSpeaker() throws Exception {
        // Activation skips the free-trial path, and putting canReview one below canReviewMax makes
        // this broadcast the use that reaches the rate-prompt threshold checked at the end.
        Utils.activated = true;
        Utils.canReview = Utils.canReviewMax - 1;
        send("Dinner is ready");
        assertNotNull(broadcast());
        // Blocks up to 15 s per speaker until it fetches the message file; the bytes it received
        // are compared with the saved file below.
        byte[] zoneGot = zone.awaitFetch("/message.mp3", 15000);
        byte[] rendererGot = renderer.awaitFetch("/message.mp3", 15000);
        // With the voice index at its default the request carries vn and sv, spaces are encoded as
        // +, and exactly one speech request is made for two speakers.
        assertEquals(List.of("responsivevoice.org/responsivevoice/getvoice.php?t=Dinner+is+ready&key=K9&vn=rjs&sv=g1"), speechRequests());
        byte[] message = Files.readAllBytes(Paths.get(Utils.messageFilePath));
        // Over 1000 bytes of audio and a measured duration above 500 ms rule out an empty or
        // truncated download.
        assertTrue(message.length > 1000);
        assertTrue(Utils.playDuration > 500);
        assertArrayEquals(message, zoneGot);
        assertArrayEquals(message, rendererGot);
        assertTrue(played(zone, MESSAGE_URI));
        assertTrue(played(renderer, MESSAGE_URI));
        // The countdown lasts the message's own length plus 2 s.
        host.run(Utils.playDuration + 1500);
        // At playDuration + 1.5 s the 2 s margin has not yet run out, so the broadcast fragment
        // must still be open.
        assertNotNull(broadcast());
        // It must then close within a further window of playDuration + 10 s.
        assertTrue(host.runUntil(() -> broadcast() == null, Utils.playDuration + 10000));
        // The finished broadcast was the last use before the rate prompt: it shows on the way back to Intercom.
        host.activity.vBottomNav.setSelectedItemId(R.id.navigation_settings);
        host.run(50);
        host.activity.vBottomNav.setSelectedItemId(R.id.navigation_intercom);
        host.run(50);
        assertNotNull(host.activity.getSupportFragmentManager().findFragmentByTag("Rate_Fragment"));
    }

    @Test
    public void emptyTextOnlyToasts() {
        Utils.activated = true;
        // Text made only of spaces counts as empty: it toasts, opens no broadcast and makes no
        // speech request.
        send("   ");
        assertEquals(host.app.getString(R.string.intercomwifi_null_message), ShadowToast.getTextOfLatestToast());
        assertNull(broadcast());
        assertEquals(List.of(), speechRequests());
    }

    @Test
    public void failedSpeechDownloadClosesBroadcastAndToasts() {
        Utils.activated = true;
        // Voice index 1 drops the vn and sv parameters from the request, as the expected URL below
        // shows; marking the speech host down makes that request fail.
        Utils.messageVoiceIndex = 1;
        web.down.add("responsivevoice.org");
        send("Dinner is ready");
        String failed = host.app.getString(R.string.intercomwifi_broadcast_failed_try);
        // Waits for both the failure toast and the broadcast closing, since either may happen
        // first.
        assertTrue(host.runUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()) && broadcast() == null, 10000));
        assertEquals(List.of("responsivevoice.org/responsivevoice/getvoice.php?t=Dinner+is+ready&key=K9"), speechRequests());
        // No message file is left behind after the failure, and neither speaker was given the
        // message URI and a Play call.
        assertFalse(new java.io.File(Utils.messageFilePath).exists());
        assertFalse(played(zone, MESSAGE_URI) || played(renderer, MESSAGE_URI));
    }

    @Test
    public void firstMessageUnactivatedStartsTrialAndSendsNothing() {
        // Utils.activated is left unset, so the first message starts the free trial instead of
        // sending.
        send("Dinner is ready");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.intercomwifi_free_trial), shadowOf(dialog).getMessage().toString());
        // The trial's limit date is held both in Utils and in shared preferences.
        assertNotNull(Utils.limitDate);
        assertNotNull(Utils.sharedPref.getString(host.app.getString(R.string.key_limit_date), null));
        // Gives a delayed send half a second to appear before asserting that nothing was sent.
        host.run(500);
        assertNull(broadcast());
        assertEquals(List.of(), speechRequests());
    }
}
