/*
 * Drives the intercom screen: it lists network speakers, lets the user select them, and turns a
 * press-and-hold of the talk button into a clip that plays on every active speaker. A press runs
 * tryRecording, which checks the speakers, the activation state and a trial window before
 * MediaRecorder starts. A release runs stopRecording, which measures the clip, converts it to MP3
 * with FFmpeg on a worker thread, and hands off to startPlay, play and playAudio; each speaker is
 * given a URL built from Utils.ip and Utils.Port. Most state lives in static Utils fields, and the
 * recorder field doubles as the flag that the waveform thread polls. The public methods
 * showLoading, updateConnectAll and updateSpeakerList post their view work to the UI thread, so
 * they can be called from any thread.
 */
package frontier.intercomwifi.Fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.am.siriview.DrawView;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.google.firebase.database.FirebaseDatabase;

import frontier.intercomwifi.Activity.MainActivity;
import frontier.intercomwifi.Model.TypefaceSpan;
import frontier.intercomwifi.Model.VersionCodeFetcher;
import frontier.intercomwifi.Program;
import frontier.intercomwifi.R;
import frontier.intercomwifi.Speaker.Speaker;
import frontier.intercomwifi.SpeakerItem.SpeakerAdapter;
import frontier.intercomwifi.Utils;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;

import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL;
import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS;

/**
 * The activity field comes from BaseFragment and is used for dialogs, preferences, toasts and
 * runOnUiThread. The view fields stay null until onCreateView, and showLoading is the only method
 * that checks for that.
 */
public class IntercomFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Built in onCreate, before any view exists. connectAll and updateSpeakerList tell it to
     * reload its data after Utils.allSpeakers or the active flags change.
     */
    private SpeakerAdapter speakerAdapter;
    private LinearLayoutManager speakerListLayoutManager;
    private SwipeRefreshLayout swipe;
    private ProgressBar loadingIndicator;
    private ImageButton ibConnectAll;
    private ImageButton ibTalk;
    private ImageButton ibBroadcastMessage;
    private ImageButton ibStartTone;
    private ImageView ivVolume;
    private SeekBar sbVolume;
    private DrawView dvAudioWave;

    /**
     * Non-null only while a take is recording. startRecording sets it; stopRecording, onStop and a
     * failed start set it back to null. The waveform loop in runAudioWave runs only while it is
     * non-null.
     */
    private MediaRecorder recorder;

    /**
     * Length of the last clip from Program.getAudioDuration. play adds its 2000 margins to
     * Utils.playDuration, which holds this value or the last message's length.
     */
    private int playDuration;

    /**
     * Target period of the waveform loop. runAudioWave sleeps this value minus the time
     * drawAudioWave took. If drawing took 4, the loop sleeps 26; if it took 40, Math.max clamps
     * the sleep to 0 instead of passing a negative value to Thread.sleep.
     */
    private final long AUDIO_WAVE_REFRESH_INTERVAL_MS = 30;

    /**
     * Per-instance flag, so the loading spinner is forced on only the first time this fragment
     * builds its view. Later rebuilds leave the spinner to showLoading, onRefresh and
     * discoverMore.
     */
    private boolean runOnce;

    /**
     * Starts every view and the recorder at null. The fragment is meant to be created through
     * newInstance and filled in by onCreate and onCreateView.
     */
    public IntercomFragment()
    {
        speakerAdapter = null;
        speakerListLayoutManager = null;
        swipe = null;
        loadingIndicator = null;
        ibConnectAll = null;
        ibTalk = null;
        ibBroadcastMessage = null;
        ibStartTone = null;
        ivVolume = null;
        sbVolume = null;
        dvAudioWave = null;

        recorder = null;

        playDuration = 0;

        runOnce = false;
    }

    public static IntercomFragment newInstance()
    {
        return new IntercomFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The adapter is created once per fragment instance and survives view rebuilds.
        // onCreateView only attaches it to the new RecyclerView.
        speakerAdapter = new SpeakerAdapter(activity);

        // Utils.cacheDir is static, so the file paths are worked out once per process and shared
        // with other screens. If getExternalCacheDir returns null, all three paths stay null, and
        // startRecording then does nothing on a press.
        if (Utils.cacheDir == null) {
            Utils.cacheDir = activity.getExternalCacheDir();

            if (Utils.cacheDir != null) {
                String cacheDirPath = Utils.cacheDir.getAbsolutePath();
                // MediaRecorder writes AAC in an MPEG-4 container to the .m4a file, and FFmpeg
                // converts it to recording.mp3. The names recording.mp3 and message.mp3 match the
                // paths in the URLs that playRecording and playMessage hand to the speakers.
                Utils.rawRecordingFilePath = cacheDirPath + "/recording.m4a";
                Utils.recordingFilePath = cacheDirPath + "/recording.mp3";
                Utils.messageFilePath = cacheDirPath + "/message.mp3";
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_intercom, container, false);

        // Asks for a stable layout and immersive mode on the root view, so the system bars can
        // hide without the layout jumping.
        root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE);

        final Toolbar toolbar = root.findViewById(R.id.intercom_toolbar);

        setHasOptionsMenu(true);
        // The toolbar becomes the activity's action bar. The title below must therefore be set on
        // the ActionBar that getSupportActionBar returns, which can be null.
        activity.setSupportActionBar(toolbar);

        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null)
        {
            SpannableString s = new SpannableString(activity.getString(R.string.intercomwifi_intercom));
            // The custom typeface span covers the whole title string, from index 0 to its length.
            s.setSpan(new TypefaceSpan(getContext(), "Panton-Bold.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
        }

        final RecyclerView mainRecyclerView = root.findViewById(R.id.speaker_list);

        // Declares that the list's own size does not change when items change, so the RecyclerView
        // can skip remeasuring itself on data updates.
        mainRecyclerView.setHasFixedSize(true);
        // A layout manager serves one RecyclerView only, so each view gets its own.
        speakerListLayoutManager = new LinearLayoutManager(activity);
        mainRecyclerView.setLayoutManager(speakerListLayoutManager);
        mainRecyclerView.setAdapter(speakerAdapter);

        loadingIndicator = root.findViewById(R.id.speaker_load);

        final ImageButton ibDiscoverMore = root.findViewById(R.id.toolbar_discover_more);
        ibConnectAll = root.findViewById(R.id.toolbar_connect_all);
        ibTalk = root.findViewById(R.id.talk_button);
        ibBroadcastMessage = root.findViewById(R.id.message_button);
        ibStartTone = root.findViewById(R.id.tone_button);
        swipe = root.findViewById(R.id.swipe);
        ivVolume = root.findViewById(R.id.volume_icon);
        sbVolume = root.findViewById(R.id.volume_bar);
        dvAudioWave = root.findViewById(R.id.audio_wave);

        swipe.setOnRefreshListener(this);
        swipe.setColorSchemeResources(R.color.red);

        // Only the first build shows the spinner. Discovery is assumed to be running at that
        // point, and showLoading later hides the spinner.
        if (!runOnce)
        {
            runOnce = true;
            loadingIndicator.setVisibility(View.VISIBLE);
        }

        // The tone button icon starts from the saved Utils.enabledStartTone flag. The click
        // listener below flips the flag and the icon together.
        if (Utils.enabledStartTone)
            ibStartTone.setImageResource(R.mipmap.tone_yes);
        else
            ibStartTone.setImageResource(R.mipmap.tone_no);

        final InputMethodManager in = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Any touch on the speaker list hides the soft keyboard. Returning false leaves the event
        // unconsumed, so the list still scrolls and its items still receive clicks.
        mainRecyclerView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (in != null)
                    in.hideSoftInputFromWindow(v.getWindowToken(), 0);

                return false;
            }
        });

        ibDiscoverMore.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                discoverMore();
            }
        });

        ibConnectAll.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                connectAll();
            }
        });

        // The saved volume is applied through the view's message queue rather than directly.
        // Because setProgress is called from code, onProgressChanged sees fromUser as false and
        // does not write Utils.intercomVolume back.
        sbVolume.post(new Runnable() {
            @Override
            public void run() {
                sbVolume.setProgress(Utils.intercomVolume);
            }
        });

        // Maps volume to an icon: 0 shows mute, 1 to 21 shows low, 22 to 51 shows medium, and 52
        // or more shows high. For example, 30 shows medium. The same ladder is repeated in
        // onProgressChanged, and the two must stay in step.
        if (Utils.intercomVolume == 0)
            ivVolume.setImageResource(R.mipmap.volume_no);
        else if (Utils.intercomVolume < 22)
            ivVolume.setImageResource(R.mipmap.volume_low);
        else if (Utils.intercomVolume < 52)
            ivVolume.setImageResource(R.mipmap.volume_medium);
        else
            ivVolume.setImageResource(R.mipmap.volume_high);

        sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags change Utils.intercomVolume, which play later applies to every
                // active speaker. Programmatic changes update neither the value nor the icon.
                if (fromUser)
                {
                    Utils.intercomVolume = progress;

                    if (Utils.intercomVolume == 0)
                        ivVolume.setImageResource(R.mipmap.volume_no);
                    else if (Utils.intercomVolume < 22)
                        ivVolume.setImageResource(R.mipmap.volume_low);
                    else if (Utils.intercomVolume < 52)
                        ivVolume.setImageResource(R.mipmap.volume_medium);
                    else
                        ivVolume.setImageResource(R.mipmap.volume_high);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // The volume is saved once, when the drag ends, rather than on every step of the drag.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // store preferences
                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                editor.putInt(activity.getString(R.string.key_intercom_volume), Utils.intercomVolume);
                editor.apply();
            }
        });

        // Talk is press-and-hold. ACTION_DOWN starts recording and ACTION_UP or ACTION_CANCEL
        // stops it. Returning false leaves the events to the button's own handling.
        ibTalk.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Android 6.0 and later grant microphone access at runtime. When access is
                        // not yet granted, this press only asks for it; the answer goes to the
                        // activity under Utils.REQUEST_RECORD_AUDIO_PERMISSION, and the user must
                        // press again to record. Older versions grant it at install, so recording
                        // starts at once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                                tryRecording();
                            }
                            else {
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, Utils.REQUEST_RECORD_AUDIO_PERMISSION);
                            }
                        }
                        else {
                            tryRecording();
                        }
                        break;

                    // Releasing the button, or losing the gesture to a parent, ends the recording
                    // and starts conversion and broadcast. stopRecording returns at once if nothing
                    // was recording.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        stopRecording();
                        break;
                }
                return false;
            }
        });

        ibBroadcastMessage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the message dialog fragment. Playback of message.mp3 goes through
                // startPlay with bPlayRecording false.
                BroadcastMessageFragment.newInstance().show(activity.getSupportFragmentManager(), "Broadcast_Message_Fragment");
            }
        });

        // Flips the start-tone setting, its icon and the saved preference together. play reads
        // Utils.enabledStartTone at playback time, so the change applies to the next broadcast.
        ibStartTone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (Utils.enabledStartTone)
                {
                    ibStartTone.setImageResource(R.mipmap.tone_no);
                    Utils.enabledStartTone = false;
                }
                else
                {
                    ibStartTone.setImageResource(R.mipmap.tone_yes);
                    Utils.enabledStartTone = true;
                }

                // store preferences
                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                editor.putBoolean(getString(R.string.key_enabled_start_tone), Utils.enabledStartTone);
                editor.apply();
            }
        });

        // The Handler is tied to the thread running onCreateView, the UI thread, and the tips
        // appear 500 ms later. By then the fragment may be detached, and getResources then throws
        // IllegalStateException, which the catch below absorbs so that no tips show.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each of the five tips shows until the user dismisses it once. Its dismiss
                    // listener sets the Utils flag and saves it, so that tip never returns.
                    // Several tips can be on screen at the same time.
                    if (!Utils.discoverMoreTVShown)
                    {
                        // Points at the discover-more toolbar button and opens to its start side.
                        new SimpleTooltip.Builder(activity)
                                .anchorView(ibDiscoverMore)
                                .text(R.string.intercomwifi_discover_more)
                                .gravity(Gravity.START)
                                .arrowColor(getResources().getColor(R.color.blue))
                                .backgroundColor(getResources().getColor(R.color.blue))
                                .textColor(getResources().getColor(R.color.white))
                                .dismissOnInsideTouch(true)
                                .onDismissListener(new SimpleTooltip.OnDismissListener() {
                                    @Override
                                    public void onDismiss(SimpleTooltip tooltip)
                                    {
                                        Utils.discoverMoreTVShown = true;

                                        // store preferences
                                        SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                        editor.putBoolean(getString(R.string.key_discover_more_tip), Utils.discoverMoreTVShown);
                                        editor.apply();
                                    }
                                })
                                .build()
                                .show();
                    }

                    if (!Utils.connectAllTVShown)
                    {
                        // Points at the connect-all toolbar button and opens below it.
                        new SimpleTooltip.Builder(activity)
                                .anchorView(ibConnectAll)
                                .text(R.string.intercomwifi_connect_all)
                                .gravity(Gravity.BOTTOM)
                                .arrowColor(getResources().getColor(R.color.blue))
                                .backgroundColor(getResources().getColor(R.color.blue))
                                .textColor(getResources().getColor(R.color.white))
                                .dismissOnInsideTouch(true)
                                .onDismissListener(new SimpleTooltip.OnDismissListener() {
                                    @Override
                                    public void onDismiss(SimpleTooltip tooltip)
                                    {
                                        Utils.connectAllTVShown = true;

                                        // store preferences
                                        SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                        editor.putBoolean(getString(R.string.key_connect_all_tip), Utils.connectAllTVShown);
                                        editor.apply();
                                    }
                                })
                                .build()
                                .show();
                    }

                    if (!Utils.messageTVShown)
                    {
                        // Points at the message button and opens below it.
                        new SimpleTooltip.Builder(activity)
                                .anchorView(ibBroadcastMessage)
                                .text(R.string.intercomwifi_broadcast_message)
                                .arrowColor(getResources().getColor(R.color.blue))
                                .backgroundColor(getResources().getColor(R.color.blue))
                                .textColor(getResources().getColor(R.color.white))
                                .gravity(Gravity.BOTTOM)
                                .dismissOnInsideTouch(true)
                                .onDismissListener(new SimpleTooltip.OnDismissListener() {
                                    @Override
                                    public void onDismiss(SimpleTooltip tooltip)
                                    {
                                        Utils.messageTVShown = true;

                                        // store preferences
                                        SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                        editor.putBoolean(getString(R.string.key_message_tip), Utils.messageTVShown);
                                        editor.apply();
                                    }
                                })
                                .build()
                                .show();
                    }

                    if (!Utils.talkTVShown)
                    {
                        // Points at the talk button and opens above it, since that button sits at
                        // the bottom of the screen.
                        new SimpleTooltip.Builder(activity)
                                .anchorView(ibTalk)
                                .text(R.string.intercomwifi_hold_to_talk)
                                .arrowColor(getResources().getColor(R.color.blue))
                                .backgroundColor(getResources().getColor(R.color.blue))
                                .textColor(getResources().getColor(R.color.white))
                                .gravity(Gravity.TOP)
                                .dismissOnInsideTouch(true)
                                .onDismissListener(new SimpleTooltip.OnDismissListener() {
                                    @Override
                                    public void onDismiss(SimpleTooltip tooltip)
                                    {
                                        Utils.talkTVShown = true;

                                        // store preferences
                                        SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                        editor.putBoolean(getString(R.string.key_talk_tip), Utils.talkTVShown);
                                        editor.apply();
                                    }
                                })
                                .build()
                                .show();
                    }

                    if (!Utils.toneTVShown)
                    {
                        // Points at the start-tone button and opens below it.
                        new SimpleTooltip.Builder(activity)
                                .anchorView(ibStartTone)
                                .text(R.string.intercomwifi_start_tone)
                                .arrowColor(getResources().getColor(R.color.blue))
                                .backgroundColor(getResources().getColor(R.color.blue))
                                .textColor(getResources().getColor(R.color.white))
                                .gravity(Gravity.BOTTOM)
                                .dismissOnInsideTouch(true)
                                .onDismissListener(new SimpleTooltip.OnDismissListener() {
                                    @Override
                                    public void onDismiss(SimpleTooltip tooltip)
                                    {
                                        Utils.toneTVShown = true;

                                        // store preferences
                                        SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                        editor.putBoolean(getString(R.string.key_tone_tip), Utils.toneTVShown);
                                        editor.apply();
                                    }
                                })
                                .build()
                                .show();
                    }
                }
                catch (IllegalStateException e)
                {
                }
            }
        }, 500);

        return root;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view ,savedInstanceState);

        // Review prompt. Once the shared counter Utils.canReview reaches Utils.canReviewMax and
        // the user has not reviewed, the counter goes back to 0. RateFragment is shown only when
        // the rate method is Push; with any other method the counter is still reset.
        if (!Utils.reviewed && Utils.canReview >= Utils.canReviewMax)
        {
            Utils.canReview = 0;

            if (Utils.rateMethod == Utils.RateMethod.Push)
                RateFragment.newInstance().show(activity.getSupportFragmentManager(), "Rate_Fragment");
        }

        // Utils.initialized is static, so the config read and the version check run once per
        // process, not once per view. They run on a new thread, and only the notice dialog is sent
        // back to the UI thread.
        if (!Utils.initialized)
        {
            Utils.initialized = true;

            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    try
                    {
                        // Program.readConfig can throw JSONException. The empty catch then skips
                        // the version check and the notice for this process, because
                        // Utils.initialized is already true.
                        Program.readConfig(activity);
                        new VersionCodeFetcher(activity).execute();

                        // An empty notice string means there is nothing to show. Any other text
                        // appears in a dialog that can be closed only with its button.
                        if (!Utils.currentNotice.equals(""))
                        {
                            // The dialog colours follow Utils.darkMode: title white on black with
                            // grey content in dark mode, and black on white with darker grey
                            // content otherwise. tryRecording uses the same three values.
                            final int colorTitle = Utils.darkMode ? Color.WHITE : Color.BLACK;
                            final int colorBackground = Utils.darkMode ? Color.BLACK : Color.WHITE;
                            final int colorContent = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    new MaterialDialog.Builder(activity)
                                            .titleColor(colorTitle)
                                            .backgroundColor(colorBackground)
                                            .contentColor(colorContent)
                                            .title(R.string.app_name)
                                            .content(Utils.currentNotice)
                                            .negativeText(R.string.intercomwifi_close)
                                            .autoDismiss(false)
                                            .cancelable(false)
                                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction)
                                                {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .negativeColorRes(R.color.red)
                                            .show();
                                }
                            });
                        }
                    }
                    catch (JSONException e)
                    {
                    }
                }
            }).start();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Stopping mid-hold releases the recorder without going through stopRecording. Setting the
        // field to null also ends the waveform loop, and a later ACTION_UP finds null and does
        // nothing, so a broadcast never starts from a take cut short this way.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * Pull-to-refresh starts a discovery only if none is running, using the shared
     * Utils.discovering flag. The swipe spinner is hidden at once either way, and loadingIndicator
     * shows progress instead.
     */
    @Override
    public void onRefresh()
    {
        if (!Utils.discovering) {
            Utils.discovering = true;

            loadingIndicator.setVisibility(View.VISIBLE);
            activity.discoverSpeakers(false);
        }
        swipe.setRefreshing(false);
    }

    /**
     * Takes the activity as a parameter so it can be called from a background thread. The null
     * check covers calls made before onCreateView has found the indicator.
     */
    public void showLoading(MainActivity activity, final boolean bShown)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingIndicator != null) {
                    if (bShown)
                        loadingIndicator.setVisibility(View.VISIBLE);
                    else
                        loadingIndicator.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Counts the speakers not in Utils.hiddenSpeakers on the caller's thread; for example, 5
     * speakers with 2 hidden gives 3. It stores that count, then sets the icon to all-connected on
     * the UI thread only when Utils.nActiveSpeakers equals it. connectAll relies on the stored
     * count.
     */
    public void updateConnectAll(MainActivity activity)
    {
        // number shown speakers
        int nShownSpeakers = 0;

        for (String uuid : Utils.allSpeakers.keySet())
        {
            if (!Utils.hiddenSpeakers.contains(uuid))
                nShownSpeakers++;
        }

        Utils.nShownSpeakers = nShownSpeakers;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (Utils.nActiveSpeakers == Utils.nShownSpeakers)
                    ibConnectAll.setImageResource(R.mipmap.connect_all_yes);
                else
                    ibConnectAll.setImageResource(R.mipmap.connect_all_no);
            }
        });
    }

    /**
     * Only posts the adapter refresh. RecyclerView adapters must be changed on the UI thread, and
     * the caller may be on another thread.
     */
    public void updateSpeakerList(MainActivity activity)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                speakerAdapter.updateData();
            }
        });
    }

    /**
     * Runs on a new thread because speaker calls go over the network. With Utils.restorePlayback
     * set, each active speaker first saves its track status, then play runs; without it, play runs
     * directly.
     */
    public void startPlay(final BroadcastFragment broadcastFragment, final boolean bPlayRecording)
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                if (Utils.restorePlayback)
                {
                    for (Speaker curSpeaker : Utils.allSpeakers.values())
                    {
                        if (curSpeaker.active)
                            curSpeaker.saveTrackStatus();
                    }

                    play(broadcastFragment, bPlayRecording);
                }
                else
                    play(broadcastFragment, bPlayRecording);
            }
        }).start();
    }

    /**
     * Sets every active speaker to Utils.intercomVolume, then sends the start tone and the clip.
     * The timeout given to broadcastFragment is the clip length plus 2000, plus another 2000 when
     * the tone plays first; a clip of 3500 gives 7500 with the tone and 5500 without it.
     */
    private void play(final BroadcastFragment broadcastFragment, final boolean bPlayRecording)
    {
        try
        {
            // Utils.allSpeakers can change on another thread during this loop. A
            // ConcurrentModificationException then ends the volume step early, but the clip is
            // still played.
            for (Speaker curSpeaker : Utils.allSpeakers.values())
            {
                if (curSpeaker.active)
                {
                    // keep intercom speakers  volume and mute status
                    curSpeaker.setVolumeMuteStatus(Utils.intercomVolume);
                }
            }
        }
        catch (ConcurrentModificationException e) {
        }

        if (Utils.enabledStartTone)
        {
            broadcastFragment.start(Utils.playDuration + 2000 + 2000);

            playStartTone();

            // play runs on a worker thread that has no Looper, where a Handler built with no
            // arguments would throw. The main looper is used instead, and playRecording or
            // playMessage then starts 2000 after the tone on the main thread; playAudio moves each
            // speaker call back off that thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    if (bPlayRecording)
                        playRecording();
                    else
                        playMessage();
                }
            }, 2000);
        }
        else
        {
            broadcastFragment.start(Utils.playDuration +  2000);

            if (bPlayRecording)
                playRecording();
            else
                playMessage();
        }
    }

    /**
     * Sends start_tone.mp3 to every active speaker with a single attempt, so a failed tone is not
     * retried. The DIDL-Lite item metadata is entity-escaped so it can be embedded as text inside
     * another XML message.
     */
    private void playStartTone()
    {
        final String streamURI = "http://" + Utils.ip + ":" + Utils.Port + "/start_tone.mp3";
        final String metaData = "&lt;DIDL-Lite xmlns:dc=&quot;http://purl.org/dc/elements/1.1/&quot; xmlns:upnp=&quot;urn:schemas-upnp-org:metadata-1-0/upnp/&quot; xmlns:r=&quot;urn:schemas-rinconnetworks-com:metadata-1-0/&quot; xmlns=&quot;urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/&quot;&gt;&lt;item id=&quot;-1&quot; parentID=&quot;-1&quot; restricted=&quot;true&quot;&gt;&lt;res protocolInfo=&quot;http-get:*:audio/mp3:*&quot;&gt;" + streamURI + "&lt;/res&gt;&lt;r:streamContent&gt;&lt;/r:streamContent&gt;&lt;dc:title&gt;IntercomWiFi&lt;/dc:title&gt;&lt;upnp:class&gt;object.item.audioItem.musicTrack&lt;/upnp:class&gt;&lt;dc:creator&gt;&lt;/dc:creator&gt;&lt;upnp:album&gt;&lt;/upnp:album&gt;&lt;upnp:albumArtURI&gt;&lt;/upnp:albumArtURI&gt;&lt;/item&gt;&lt;/DIDL-Lite&gt;";

        for (Speaker curSpeaker : Utils.allSpeakers.values())
        {
            if (curSpeaker.active)
                playAudio(curSpeaker, streamURI, metaData, false, 0);
        }
    }

    /**
     * Does nothing unless Utils.bKeepingIntercom is set, and that flag is read again on each call.
     * With bRepeat, a false result from speaker.play starts a new thread for the next attempt, up
     * to three attempts (iStep 0, 1 and 2). Without bRepeat, one attempt is made and its result is
     * ignored.
     */
    private void playAudio(final Speaker speaker, final String audioURI, final String audioMetaData, final boolean bRepeat, final int iStep)
    {
        if (Utils.bKeepingIntercom)
        {
            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    if (bRepeat)
                    {
                        // With iStep at 3 the chain stops. If the flag turns false between
                        // attempts, the next attempt is skipped by the check above.
                        if (iStep < 3)
                        {
                            if (!speaker.play(audioURI, audioMetaData))
                                playAudio(speaker, audioURI, audioMetaData, bRepeat, iStep + 1);
                        }

                    }
                    else {
                        speaker.play(audioURI, audioMetaData);
                    }
                }
            }).start();
        }
    }

    /**
     * Streams the converted recording.mp3 to each active speaker with retries. Its metadata also
     * carries an album-art URL for the app icon on the same host and port.
     */
    private void playRecording()
    {
        final String streamURI = "http://" + Utils.ip + ":" + Utils.Port + "/recording.mp3";
        final String thumbnailURI = "http://" + Utils.ip + ":" + Utils.Port + "/intercom_wifi.png";
        final String metaData = "&lt;DIDL-Lite xmlns:dc=&quot;http://purl.org/dc/elements/1.1/&quot; xmlns:upnp=&quot;urn:schemas-upnp-org:metadata-1-0/upnp/&quot; xmlns:r=&quot;urn:schemas-rinconnetworks-com:metadata-1-0/&quot; xmlns=&quot;urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/&quot;&gt;&lt;item id=&quot;-1&quot; parentID=&quot;-1&quot; restricted=&quot;true&quot;&gt;&lt;res protocolInfo=&quot;http-get:*:audio/mp3:*&quot;&gt;" + streamURI + "&lt;/res&gt;&lt;r:streamContent&gt;&lt;/r:streamContent&gt;&lt;dc:title&gt;IntercomWiFi&lt;/dc:title&gt;&lt;upnp:class&gt;object.item.audioItem.musicTrack&lt;/upnp:class&gt;&lt;dc:creator&gt;&lt;/dc:creator&gt;&lt;upnp:album&gt;&lt;/upnp:album&gt;&lt;upnp:albumArtURI&gt;" + thumbnailURI + "&lt;/upnp:albumArtURI&gt;&lt;/item&gt;&lt;/DIDL-Lite&gt;";

        for (Speaker curSpeaker : Utils.allSpeakers.values())
        {
            if (curSpeaker.active)
                playAudio(curSpeaker, streamURI, metaData, true, 0);
        }
    }

    /**
     * Same as playRecording, but for message.mp3. Which file plays is chosen by the bPlayRecording
     * argument passed to startPlay.
     */
    private void playMessage()
    {
        final String streamURI = "http://" + Utils.ip + ":" + Utils.Port + "/message.mp3";
        final String thumbnailURI = "http://" + Utils.ip + ":" + Utils.Port + "/intercom_wifi.png";
        final String metaData = "&lt;DIDL-Lite xmlns:dc=&quot;http://purl.org/dc/elements/1.1/&quot; xmlns:upnp=&quot;urn:schemas-upnp-org:metadata-1-0/upnp/&quot; xmlns:r=&quot;urn:schemas-rinconnetworks-com:metadata-1-0/&quot; xmlns=&quot;urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/&quot;&gt;&lt;item id=&quot;-1&quot; parentID=&quot;-1&quot; restricted=&quot;true&quot;&gt;&lt;res protocolInfo=&quot;http-get:*:audio/mp3:*&quot;&gt;" + streamURI + "&lt;/res&gt;&lt;r:streamContent&gt;&lt;/r:streamContent&gt;&lt;dc:title&gt;IntercomWiFi&lt;/dc:title&gt;&lt;upnp:class&gt;object.item.audioItem.musicTrack&lt;/upnp:class&gt;&lt;dc:creator&gt;&lt;/dc:creator&gt;&lt;upnp:album&gt;&lt;/upnp:album&gt;&lt;upnp:albumArtURI&gt;" + thumbnailURI + "&lt;/upnp:albumArtURI&gt;&lt;/item&gt;&lt;/DIDL-Lite&gt;";

        for (Speaker curSpeaker : Utils.allSpeakers.values())
        {
            if (curSpeaker.active)
                playAudio(curSpeaker, streamURI, metaData, true, 0);
        }
    }

    /**
     * Checks run in this order. With no speakers known, or none selected, a dialog explains why
     * and nothing is recorded. Activated installs record straight away. Installs with all three
     * identity fields set go through the trial window. Any other case shows the unlock dialog,
     * whose OK button opens activity.selectInfo.
     */
    private void tryRecording()
    {
        if (Utils.allSpeakers.isEmpty())
        {
            final int colorTitle = Utils.darkMode ? Color.WHITE : Color.BLACK;
            final int colorBackground = Utils.darkMode ? Color.BLACK : Color.WHITE;
            final int colorContent = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);

            new MaterialDialog.Builder(activity)
                    .titleColor(colorTitle)
                    .backgroundColor(colorBackground)
                    .contentColor(colorContent)
                    .title(R.string.app_name)
                    .content(R.string.intercomwifi_no_wifi_speakers)
                    .negativeText(R.string.intercomwifi_close)
                    .autoDismiss(false)
                    .cancelable(false)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction)
                        {
                            dialog.dismiss();
                        }
                    })
                    .negativeColorRes(R.color.red)
                    .show();
        }
        else if (Utils.nActiveSpeakers == 0)
        {
            final int colorTitle = Utils.darkMode ? Color.WHITE : Color.BLACK;
            final int colorBackground = Utils.darkMode ? Color.BLACK : Color.WHITE;
            final int colorContent = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);

            new MaterialDialog.Builder(activity)
                    .titleColor(colorTitle)
                    .backgroundColor(colorBackground)
                    .contentColor(colorContent)
                    .title(R.string.app_name)
                    .content(R.string.intercomwifi_no_wifi_speakers_selected)
                    .negativeText(R.string.intercomwifi_close)
                    .autoDismiss(false)
                    .cancelable(false)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction)
                        {
                            dialog.dismiss();
                        }
                    })
                    .negativeColorRes(R.color.red)
                    .show();
        }
        else if (Utils.activated)
            startRecording();
        else if (Utils.uniDevId != null && Utils.curYearMonth != null && Utils.preYearMonth != null)
        {
            // First trial use stores the current time as Utils.limitDate. The formatted time is
            // written to Firebase under IntercomLimitDate, the year-month and the device id, and
            // to preferences. Only the trial dialog appears; this press does not record, and the
            // next press takes the else branch.
            if (Utils.limitDate == null)
            {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-M-yyyy hh:mm:ss a", Locale.US);
                Utils.limitDate = Calendar.getInstance(TimeZone.getDefault()).getTime();

                final String strDate = sdf.format(Utils.limitDate);

                FirebaseDatabase.getInstance().getReference().child("IntercomLimitDate").
                        child(Utils.curYearMonth).
                        child(Utils.uniDevId).
                        setValue(strDate);

                // store preferences
                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                editor.putString(activity.getString(R.string.key_limit_date), strDate);
                editor.apply();

                final int colorTitle = Utils.darkMode ? Color.WHITE : Color.BLACK;
                final int colorBackground = Utils.darkMode ? Color.BLACK : Color.WHITE;
                final int colorContent = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);

                new MaterialDialog.Builder(activity)
                        .titleColor(colorTitle)
                        .backgroundColor(colorBackground)
                        .contentColor(colorContent)
                        .title(R.string.app_name)
                        .content(R.string.intercomwifi_free_trial)
                        .positiveText(R.string.intercomwifi_OK)
                        .autoDismiss(false)
                        .cancelable(false)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction)
                            {
                                dialog.dismiss();
                            }
                        })
                        .positiveColorRes(R.color.blue)
                        .show();
            }
            else
            {
                // Measures from Utils.limitDate to now using Utils.daysBetween. A gap of 2 or less
                // records: if the limit was set on day 10, a press on day 12 gives 2 and records,
                // and a press on day 13 gives 3.
                Calendar start = Utils.dateToCalendar(Utils.limitDate);
                Calendar end = Calendar.getInstance(TimeZone.getDefault());

                long dif = Utils.daysBetween(start, end);

                if (dif <= 2)
                    startRecording();
                else
                {
                    // Once the window is over, a fixed marker string replaces the date in Firebase
                    // and in preferences. Utils.limitDate in memory is left as it is, so later
                    // presses in this process land here again.
                    FirebaseDatabase.getInstance().getReference().child("IntercomLimitDate").
                            child(Utils.curYearMonth).
                            child(Utils.uniDevId).
                            setValue("01-1-1900 00:00:00 AM");

                    // store preferences
                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                    editor.putString(activity.getString(R.string.key_limit_date), "01-1-1900 00:00:00 AM");
                    editor.apply();

                    final int colorTitle = Utils.darkMode ? Color.WHITE : Color.BLACK;
                    final int colorBackground = Utils.darkMode ? Color.BLACK : Color.WHITE;
                    final int colorContent = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);

                    new MaterialDialog.Builder(activity)
                            .titleColor(colorTitle)
                            .backgroundColor(colorBackground)
                            .contentColor(colorContent)
                            .title(R.string.app_name)
                            .content(R.string.intercomwifi_free_trial_over)
                            .negativeText(R.string.intercomwifi_cancel)
                            .positiveText(R.string.intercomwifi_OK)
                            .autoDismiss(false)
                            .cancelable(false)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction)
                                {
                                    dialog.dismiss();
                                }
                            })
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction)
                                {
                                    activity.selectInfo();
                                    dialog.dismiss();
                                }
                            })
                            .positiveColorRes(R.color.blue)
                            .negativeColorRes(R.color.red)
                            .show();
                }
            }
        }
        else
        {
            final int colorTitle = Utils.darkMode ? Color.WHITE : Color.BLACK;
            final int colorBackground = Utils.darkMode ? Color.BLACK : Color.WHITE;
            final int colorContent = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);

            new MaterialDialog.Builder(activity)
                    .titleColor(colorTitle)
                    .backgroundColor(colorBackground)
                    .contentColor(colorContent)
                    .title(R.string.app_name)
                    .content(R.string.intercomwifi_unlock_service)
                    .negativeText(R.string.intercomwifi_cancel)
                    .positiveText(R.string.intercomwifi_OK)
                    .autoDismiss(false)
                    .cancelable(false)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction)
                        {
                            dialog.dismiss();
                        }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction dialogAction)
                        {
                            activity.selectInfo();
                            dialog.dismiss();
                        }
                    })
                    .positiveColorRes(R.color.blue)
                    .negativeColorRes(R.color.red)
                    .show();
        }
    }

    /**
     * Does nothing when the cache paths are null. The old .m4a is deleted first, so the existence
     * check in stopRecording reflects only this take. The settings produce mono AAC at 96 kbit/s
     * and 44.1 kHz.
     */
    private void startRecording()
    {
        if (Utils.rawRecordingFilePath != null)
        {
            new File(Utils.rawRecordingFilePath).delete();

            recorder = new MediaRecorder();
            recorder.setOutputFile(Utils.rawRecordingFilePath);
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(1);
            recorder.setAudioEncodingBitRate(96000);
            recorder.setAudioSamplingRate(44100);

            try
            {
                recorder.prepare();
                recorder.start();

                // The waveform thread starts only after start() succeeds. It runs until the
                // recorder field goes back to null.
                runAudioWave();
            }
            catch (Exception e)
            {
                // The failed recorder is released, so releasing the button has nothing to stop.
                recorder.release();
                recorder = null;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        activity.showToast(R.string.intercomwifi_recording_failed_try);
                    }
                });
            }
        }
    }

    /**
     * Runs on every release or cancel, and does nothing unless a take is recording. After the
     * recorder is freed, the clip must exist and have a positive length from
     * Program.getAudioDuration; otherwise no broadcast screen appears.
     */
    private void stopRecording()
    {
        if (recorder != null)
        {
            // stop() throws a RuntimeException when stopped before any audio was captured, such as
            // a very short press. Then the recorder is only released.
            try
            {
                recorder.stop();
                recorder.reset();
                recorder.release();
            }
            catch (RuntimeException e)
            {
                recorder.release();
            }

            recorder = null;

            // A press that never got past prepare leaves no file, because startRecording deleted
            // the old one. Returning here keeps that press from replaying an earlier take.
            if (!new File(Utils.rawRecordingFilePath).exists())
                return;

            // The length goes into both this field and Utils.playDuration. play reads the Utils
            // value to size the broadcast screen's timeout.
            playDuration = Utils.playDuration = Program.getAudioDuration(activity, Utils.rawRecordingFilePath);

            if (playDuration > 0)
            {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        // The broadcast screen opens before conversion so the user sees progress.
                        // Each outcome below either starts playback into this screen or closes it.
                        final BroadcastFragment broadcastFragment = BroadcastFragment.newInstance();

                        broadcastFragment.show(activity.getSupportFragmentManager(), "Broadcast_Fragment");

                        new Thread(new Runnable() {
                            @Override
                            public void run()
                            {
                                // The command passes no overwrite option, so the previous take's
                                // MP3 is removed before converting into the same path.
                                new File(Utils.recordingFilePath).delete();

                                // FFmpeg reads the .m4a and writes one audio channel. The MP3
                                // output format follows from the .mp3 extension of
                                // Utils.recordingFilePath.
                                final String[] params = {"-i", Utils.rawRecordingFilePath, "-hide_banner", "-ac", "1", Utils.recordingFilePath};

                                // Utils.bRunningFFmpeg is true only while FFmpeg.execute blocks
                                // this worker thread, so code elsewhere can tell a conversion is
                                // running.
                                Utils.bRunningFFmpeg = true;
                                final int rc = FFmpeg.execute(params);
                                Utils.bRunningFFmpeg = false;

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        // Success turns on Utils.bKeepingIntercom, which playAudio
                                        // requires, and starts playback. Cancel closes the screen
                                        // without a message. Any other code closes it and shows
                                        // the recording-failed toast.
                                        if (rc == RETURN_CODE_SUCCESS)
                                        {
                                            Utils.bKeepingIntercom = true;

                                            startPlay(broadcastFragment, true);
                                        }
                                        else if (rc == RETURN_CODE_CANCEL)
                                        {
                                            Utils.bKeepingIntercom = false;

                                            broadcastFragment.close();
                                        }
                                        else
                                        {
                                            Utils.bKeepingIntercom = false;

                                            broadcastFragment.close();

                                            activity.showToast(R.string.intercomwifi_recording_failed_try);
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                });
            }
        }
    }

    /**
     * Same guard as onRefresh, started from the toolbar button, with no swipe spinner to reset.
     */
    private void discoverMore()
    {
        if (!Utils.discovering) {
            Utils.discovering = true;

            loadingIndicator.setVisibility(View.VISIBLE);
            activity.discoverSpeakers(false);
        }
    }

    /**
     * Toggles between all connected and none connected, using the count last stored by
     * updateConnectAll. If 3 speakers are shown and 1 is active, all 3 become active and the count
     * becomes 3. Deselecting clears every speaker, hidden ones included. Selecting leaves hidden
     * speakers as they were.
     */
    private void connectAll()
    {
        if (Utils.nActiveSpeakers == Utils.nShownSpeakers)
        {
            for (Speaker curSpeaker : Utils.allSpeakers.values())
            {
                curSpeaker.active = false;
            }

            Utils.nActiveSpeakers = 0;

            ibConnectAll.setImageResource(R.mipmap.connect_all_no);
        }
        else
        {
            for (Map.Entry<String, Speaker> entry : Utils.allSpeakers.entrySet())
            {
                String UUID = entry.getKey();
                Speaker curSpeaker = entry.getValue();

                if (!Utils.hiddenSpeakers.contains(UUID))
                    curSpeaker.active = true;
            }

            Utils.nActiveSpeakers = Utils.nShownSpeakers;

            ibConnectAll.setImageResource(R.mipmap.connect_all_yes);
        }

        speakerAdapter.updateData();
    }

    /**
     * Polls on its own thread so the UI thread never sleeps. The loop ends once the recorder field
     * is null, which happens after stopRecording, onStop or a failed start.
     */
    private void runAudioWave()
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                while (recorder != null)
                {
                    try
                    {
                        long duration = drawAudioWave();

                        Thread.sleep(Math.max(0, AUDIO_WAVE_REFRESH_INTERVAL_MS - duration));
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
        }).start();
    }

    /**
     * Off the UI thread, runOnUiThread only queues the runnable, so the time returned covers the
     * posting rather than the drawing and is usually close to 0. MediaRecorder.getMaxAmplitude
     * reports the peak since its last call, so each frame shows the loudest sample of roughly the
     * last 30. The null check is repeated because the recorder can be released between posting and
     * running.
     */
    private long drawAudioWave()
    {
        long start = System.currentTimeMillis();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (recorder != null)
                    dvAudioWave.setMaxAmplitude(recorder.getMaxAmplitude() * 1f);
            }
        });

        long end = System.currentTimeMillis();

        return (end - start);
    }
}
