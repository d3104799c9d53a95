package frontier.intercomwifi;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import frontier.intercomwifi.Activity.MainActivity;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.host.Renderer;
import stubs.host.StandInSpeaker;
import stubs.host.ZonePlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Hold to talk, the trial gate and the intercom controls, through the intercom screen. */
@RunWith(RobolectricTestRunner.class)
public class TalkTest {
    private static final String REC = "http://127.0.0.1:2555/recording.mp3";
    private static final String TONE = "http://127.0.0.1:2555/start_tone.mp3";
    private static final String RADIO = "x-rincon-mp3radio://radio.example/live?id=7&fmt=mp3";
    private static final String RADIO_META = "<DIDL-Lite><item><dc:title>Live &amp; Loud</dc:title></item></DIDL-Lite>";
    private static final String SONG = "x-file-cifs://nas/music/song.flac";
    private Host host;
    private ZonePlayer zone;
    private Renderer renderer;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        zone = new ZonePlayer("Kitchen", "Sonos One");
        renderer = new Renderer("Living Room TV", "Renderer X1", true);
        Host.searchFor(zone, renderer);
        host = new Host(true);
    }

    @After
    public void tearDown() {
        host.close();
        zone.close();
        renderer.close();
    }

    @Test
    public void holdToTalkPlaysTheRecordingOnEverySelectedSpeakerThenRestoresTheirPlayback() throws Exception {
        Utils.activated = true;
        zone.uri = RADIO;
        zone.metadata = RADIO_META;
        zone.state = "PLAYING";
        zone.relTime = "0:01:23";
        zone.volume = 35;
        zone.mute = true;
        renderer.uri = SONG;
        renderer.state = "PLAYING";
        renderer.relTime = "0:00:42";
        renderer.volume = 50;
        startAndDiscover();
        activity.findViewById(R.id.toolbar_connect_all).performClick();
        assertEquals(2, Utils.nActiveSpeakers);

        press(1500);
        assertNotNull(broadcast());
        assertTrue(host.runUntil(() -> log(zone).contains("Play") && log(renderer).contains("Play"), 10000));
        byte[] mp3 = Files.readAllBytes(new File(Utils.recordingFilePath).toPath());
        assertTrue(mp3.length > 1000);
        assertArrayEquals(mp3, zone.awaitFetch("/recording.mp3", 5000));
        assertArrayEquals(mp3, renderer.awaitFetch("/recording.mp3", 5000));

        // The countdown is the clip length plus 2 s; then each speaker gets its own track back.
        assertTrue(host.runUntil(() -> broadcast() == null, 10000));
        assertEquals(List.of("Pause", "SetVolume 22", "SetMute false", "SetAVTransportURI " + REC, "Play",
                "Pause", "SetVolume 35", "SetMute true", "SetAVTransportURI " + RADIO, "Seek 0:01:23", "Play"), log(zone));
        assertEquals(List.of("Pause", "SetVolume 22", "SetMute false", "SetAVTransportURI " + REC, "Play",
                "Pause", "SetVolume 50", "SetAVTransportURI " + SONG, "Seek 0:00:42", "Play"), log(renderer));
        assertEquals(RADIO_META, zone.metadata);
        assertEquals("PLAYING", zone.state);
        assertTrue(zone.mute);
        // The dialog's end stops ServerService and its HTTP server.
        assertTrue(host.runUntil(() -> !listening(2555), 5000));
    }

    @Test
    public void startToneComesFirstAndStopEndsEarlyWithAPauseWhenRestoreIsOff() throws Exception {
        Utils.activated = true;
        Utils.restorePlayback = false;
        startAndDiscover();
        row(renderer.udn()).performClick();
        assertEquals(1, Utils.nActiveSpeakers);
        activity.findViewById(R.id.tone_button).performClick();
        assertTrue(Utils.enabledStartTone);

        // Too short a press captures no audio: the microphone is released and nothing is sent.
        List<MediaRecorder> held = new ArrayList<>();
        press(0, () -> held.add(ReflectionHelpers.getField(activity.intercomFragment, "recorder")));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(held.get(0)).getState());
        assertNull(broadcast());

        press(1000);
        long released = SystemClock.uptimeMillis();
        assertTrue(host.runUntil(() -> log(renderer).size() == 6, 10000));
        byte[] tone = activity.getAssets().open("tones/tone_1.mp3").readAllBytes();
        assertArrayEquals(tone, renderer.awaitFetch("/start_tone.mp3", 5000));
        assertArrayEquals(Files.readAllBytes(new File(Utils.recordingFilePath).toPath()), renderer.awaitFetch("/recording.mp3", 5000));

        // Stop closes the window before its countdown (1 s clip + 4 s from the end of the conversion) is up.
        broadcast().getView().findViewById(R.id.broadcast_stop).performClick();
        assertTrue(host.runUntil(() -> broadcast() == null, 3000));
        assertTrue(SystemClock.uptimeMillis() - released < 4500);
        assertEquals(List.of("SetVolume 22", "SetMute false", "SetAVTransportURI " + TONE, "Play",
                "SetAVTransportURI " + REC, "Play", "Pause"), log(renderer));
        assertEquals("PAUSED_PLAYBACK", renderer.state);
        assertEquals(List.of(), log(zone));
    }

    @Test
    public void trialGateDialogsStartTheTrialLetItRecordForThreeDaysThenEndIt() throws Exception {
        System.setProperty("cling.search.targets", "127.0.0.1:9");
        activity = host.start();
        assertTrue(host.runUntil(() -> Utils.uniDevId != null, 10000));
        assertNull(Utils.limitDate);

        press(0);
        assertEquals(activity.getString(R.string.intercomwifi_no_wifi_speakers), dialogText());

        // Discovery retries every 2 s until speakers answer.
        Host.searchFor(zone, renderer);
        assertTrue(host.runUntil(() -> Utils.allSpeakers.size() == 2 && !Utils.discovering, 10000));
        press(0);
        assertEquals(activity.getString(R.string.intercomwifi_no_wifi_speakers_selected), dialogText());

        row(zone.udn()).performClick();
        long before = System.currentTimeMillis();
        press(0);
        assertEquals(activity.getString(R.string.intercomwifi_free_trial), dialogText());
        String saved = Utils.sharedPref.getString(activity.getString(R.string.key_limit_date), null);
        Date start = format().parse(saved);
        assertTrue(Math.abs(start.getTime() - before) < 5000);
        assertNull(broadcast());
        assertFalse(new File(Utils.rawRecordingFilePath).exists());

        // A day into the trial a press records. Stop while FFmpeg converts cancels it and nothing is played
        // (the clip is swapped for a 5-minute one while Talk is held, so the conversion lasts seconds).
        setLimitDate(1);
        File longClip = new File(Utils.cacheDir, "long.wav");
        assertEquals(0, new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i",
                "sine=duration=300", "-ac", "1", longClip.getPath()).inheritIO().start().waitFor());
        press(1000, () -> Utils.rawRecordingFilePath = longClip.getPath());
        assertTrue(host.runUntil(() -> broadcast() != null && broadcast().getView() != null, 3000));
        assertTrue("still converting", Utils.bRunningFFmpeg);
        broadcast().getView().findViewById(R.id.broadcast_stop).performClick();
        assertTrue(host.runUntil(() -> broadcast() == null && ProcessHandle.current().children().noneMatch(
                p -> p.info().command().orElse("").endsWith("ffmpeg")), 3000));
        host.run(500);
        assertEquals(List.of(), log(zone));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(longClip.delete());

        // Four days on, the trial is over and the saved date says so.
        setLimitDate(4);
        press(0);
        assertEquals(activity.getString(R.string.intercomwifi_free_trial_over), dialogText());
        assertNull(broadcast());
        assertEquals("01-1-1900 00:00:00 AM", Utils.sharedPref.getString(activity.getString(R.string.key_limit_date), null));

        // The next start loads the saved date, so the trial stays over.
        Utils.limitDate = null;
        ((App) host.app).onCreate();
        assertNotNull(Utils.limitDate);
        assertEquals(1900, Utils.dateToCalendar(Utils.limitDate).get(Calendar.YEAR));
        press(0);
        assertEquals(activity.getString(R.string.intercomwifi_free_trial_over), dialogText());
    }

    @Test
    public void volumeSliderToneToggleAndTooltipsAreSaved() throws Exception {
        activity = host.start();
        String[] tips = {activity.getString(R.string.intercomwifi_discover_more), activity.getString(R.string.intercomwifi_connect_all),
                activity.getString(R.string.intercomwifi_broadcast_message), activity.getString(R.string.intercomwifi_hold_to_talk),
                activity.getString(R.string.intercomwifi_start_tone)};
        assertTrue(tooltips().isEmpty());

        SeekBar bar = activity.findViewById(R.id.volume_bar);
        assertEquals(22, bar.getProgress());
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        int[][] levels = {{0, R.mipmap.volume_no}, {21, R.mipmap.volume_low}, {22, R.mipmap.volume_medium},
                {51, R.mipmap.volume_medium}, {52, R.mipmap.volume_high}, {80, R.mipmap.volume_high}};
        for (int[] level : levels) {
            drag.onProgressChanged(bar, level[0], true);
            assertEquals(level[0], Utils.intercomVolume);
            assertEquals(level[1], resId(((ImageView) activity.findViewById(R.id.volume_icon)).getDrawable()));
        }
        assertEquals(-1, Utils.sharedPref.getInt(activity.getString(R.string.key_intercom_volume), -1));
        drag.onStopTrackingTouch(bar);
        assertEquals(80, Utils.sharedPref.getInt(activity.getString(R.string.key_intercom_volume), -1));
        bar.setProgress(10);
        assertEquals(80, Utils.intercomVolume);

        View tone = activity.findViewById(R.id.tone_button);
        for (boolean on : new boolean[]{true, false}) {
            tone.performClick();
            assertEquals(on, Utils.enabledStartTone);
            assertEquals(on, Utils.sharedPref.getBoolean(activity.getString(R.string.key_enabled_start_tone), !on));
            assertEquals(on ? R.mipmap.tone_yes : R.mipmap.tone_no, resId(((ImageView) tone).getDrawable()));
        }

        // 500 ms after the view is built every tooltip shows; each stays until dismissed.
        assertTrue(host.runUntil(() -> tooltips().size() == 5, 5000));
        host.run(300);
        assertEquals(5, tooltips().size());
        tooltips().get(tips[1]).performClick();
        tooltips().get(tips[3]).performClick();
        assertEquals(3, tooltips().size());
        assertTrue(Utils.sharedPref.getBoolean(activity.getString(R.string.key_connect_all_tip), false));
        assertTrue(Utils.sharedPref.getBoolean(activity.getString(R.string.key_talk_tip), false));
        assertFalse(Utils.sharedPref.getBoolean(activity.getString(R.string.key_tone_tip), false));

        // Next start: the flags come from prefs and only the undismissed tooltips show again.
        List<View> old = new ArrayList<>(tooltips().values());
        Utils.connectAllTVShown = Utils.talkTVShown = false;
        ((App) host.app).onCreate();
        activity.vBottomNav.setSelectedItemId(R.id.navigation_settings);
        host.run(50);
        activity.vBottomNav.setSelectedItemId(R.id.navigation_intercom);
        assertTrue(host.runUntil(() -> !tooltips(old).isEmpty(), 5000));
        assertEquals(Set.of(tips[0], tips[2], tips[4]), tooltips(old).keySet());
    }

    private void startAndDiscover() {
        activity = host.start();
        assertTrue(host.runUntil(() -> Utils.allSpeakers.size() == 2 && !Utils.discovering, 10000));
    }

    /** Holds Talk for holdMs while the looper runs, then releases it. */
    private void press(long holdMs) {
        press(holdMs, () -> { });
    }

    private void press(long holdMs, Runnable whileHeld) {
        View talk = activity.findViewById(R.id.talk_button);
        long t = SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        host.run(holdMs);
        whileHeld.run();
        talk.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        host.run(50);
    }

    private String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String text = shadowOf(dialog).getMessage().toString();
        View close = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        (close.getVisibility() == View.VISIBLE ? close : dialog.getButton(AlertDialog.BUTTON_POSITIVE)).performClick();
        assertFalse(dialog.isShowing());
        return text;
    }

    private Fragment broadcast() {
        return activity.getSupportFragmentManager().findFragmentByTag("Broadcast_Fragment");
    }

    private View row(String udn) {
        RecyclerView list = activity.findViewById(R.id.speaker_list);
        int at = Utils.allSpeakers.list.indexOf(udn);
        assertTrue(host.runUntil(() -> list.findViewHolderForAdapterPosition(at) != null, 2000));
        return list.findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.speaker_item_title);
    }

    private void setLimitDate(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        Utils.limitDate = c.getTime();
        Utils.sharedPref.edit().putString(activity.getString(R.string.key_limit_date), format().format(c.getTime())).apply();
    }

    private static SimpleDateFormat format() {
        return new SimpleDateFormat("dd-M-yyyy hh:mm:ss a", Locale.US);
    }

    /** The speaker's commands in order (queries left out), as "Action argument". */
    private static List<String> log(StandInSpeaker speaker) {
        List<String> log = new ArrayList<>();
        for (StandInSpeaker.Call call : speaker.calls()) {
            Map<String, String> a = call.args();
            switch (call.action()) {
                case "SetVolume" -> log.add("SetVolume " + a.get("DesiredVolume"));
                case "SetMute" -> log.add("SetMute " + (a.get("DesiredMute").matches("1|true")));
                case "SetAVTransportURI" -> log.add("SetAVTransportURI " + a.get("CurrentURI"));
                case "Seek" -> log.add("Seek " + a.get("Target"));
                case "Play", "Pause" -> log.add(call.action());
                default -> { }
            }
        }
        return log;
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** The tooltips now showing, by text: each popup window's clickable content. */
    private static Map<String, View> tooltips() {
        return tooltips(List.of());
    }

    private static Map<String, View> tooltips(List<View> except) {
        Map<String, View> shown = new HashMap<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (((WindowManager.LayoutParams) root.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_APPLICATION_PANEL) continue;
            List<View> views = new ArrayList<>(List.of(root));
            for (int i = 0; i < views.size(); i++) {
                View v = views.get(i);
                if (v instanceof ViewGroup g) for (int j = 0; j < g.getChildCount(); j++) views.add(g.getChildAt(j));
                if (v instanceof TextView t && !except.contains(t.getParent())) shown.put(t.getText().toString(), (View) t.getParent());
            }
        }
        return shown;
    }
}
