/*
 * Shows a non-cancelable dialog with a circular progress view while a broadcast plays, and handles
 * stopping it. The view spins with no fixed end until start(duration) replaces the spin with a
 * countdown that fills the circle over the playback time. Stopping goes one of three ways: cancel
 * a running FFmpeg job, refuse a second stop while one is in progress, or call stopBroadcasting.
 * stopBroadcasting restores or pauses every active speaker on a worker thread, then close()
 * dismisses the dialog on the UI thread. Shared Utils flags (bRunningFFmpeg, bKeepingIntercom,
 * restorePlayback) carry state between this dialog and the activity.
 */
package frontier.intercomwifi.Fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import at.grabner.circleprogress.CircleProgressView;

import com.arthenica.mobileffmpeg.FFmpeg;

import frontier.intercomwifi.Activity.MainActivity;
import frontier.intercomwifi.R;
import frontier.intercomwifi.Speaker.Speaker;

import static frontier.intercomwifi.Utils.*;

public class BroadcastFragment extends BaseDialogFragment {
    private CircleProgressView cpvBroadcast = null;
    private CountDownTimer countDownTimer = null;
    /**
     * Set by stopBroadcasting and cleared only in close(). It stops the stop button and the
     * timer's onFinish from both starting a stop.
     */
    private boolean bStoppingBroadcast = false;

    public static BroadcastFragment newInstance() {
        return new BroadcastFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_NoActionBar);
        // Back and outside taps cannot dismiss the dialog. Only stop() and close() do, so the
        // speakers are always restored or paused before it goes away.
        setCancelable(false);
        // The server service starts with the dialog and is stopped again in onDestroyView.
        activity.startServerService();
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_broadcast, container, false);

        Dialog dialog = getDialog();
        if(dialog != null) {
            Window window = dialog.getWindow();
            if(window != null) {
                Drawable d = new ColorDrawable(Color.WHITE);
                // An alpha of 52 out of 255 gives white at about 20% opacity over the screen
                // behind.
                d.setAlpha(52);
                window.setBackgroundDrawable(d);
                if (darkMode) window.setNavigationBarColor(getResources().getColor(R.color.navi_dark));
                else window.setNavigationBarColor(getResources().getColor(R.color.navi_light));
            }
        }

        cpvBroadcast = view.findViewById(R.id.broadcast_progress);
        ImageButton ibStopBroadcast = view.findViewById(R.id.broadcast_stop);

        // The circle spins until start() knows the duration and switches it to a filling
        // countdown.
        cpvBroadcast.spin();
        cpvBroadcast.setVisibility(View.VISIBLE);

        ibStopBroadcast.setOnClickListener(v -> stop());

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        activity.stopServerService();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * May be called from stopBroadcasting's worker thread, so all work is posted to the UI thread.
     * dismissAllowingStateLoss still dismisses after the activity has saved its state.
     */
    void close() {
        activity.runOnUiThread(() -> {
            bStoppingBroadcast = false;
            cpvBroadcast.setVisibility(View.INVISIBLE);
            if(countDownTimer != null)
                countDownTimer.cancel();
            dismissAllowingStateLoss();
            bKeepingIntercom = false;
        });
    }

    /**
     * The activity reference is looked up again if unset. With no host activity the call does
     * nothing and the circle keeps spinning.
     */
    public void start(long duration) {
        if(activity == null)
            activity = (MainActivity) getActivity();

        if(activity == null)
            return;

        activity.runOnUiThread(() -> {
            cpvBroadcast.stopSpinning();
            // Ticks every 50 ms so the circle moves smoothly.
            countDownTimer = new CountDownTimer(duration, 50) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // Progress is the elapsed share in percent. For example, duration 4000 with
                    // 1000 ms left gives 100 - 25 = 75.
                    activity.runOnUiThread(() -> cpvBroadcast.setValue(100f - millisUntilFinished * 100f / duration));
                }

                @Override
                public void onFinish() {
                    activity.runOnUiThread(() -> {
                        // The last tick can fall short of zero remaining, so the circle is set to
                        // full explicitly.
                        cpvBroadcast.setValue(100);
                        // A Stop tapped just before the end is already stopping the broadcast.
                        if (!bStoppingBroadcast) stopBroadcasting();
                    });
                }
            }.start();
        });
    }

    private void stop() {
        // This branch neither restores nor pauses speakers and does not set bStoppingBroadcast. It
        // only cancels the FFmpeg job and dismisses the dialog.
        if(bRunningFFmpeg) {
            bRunningFFmpeg = false;
            FFmpeg.cancel();
            cpvBroadcast.setVisibility(View.INVISIBLE);
            if(countDownTimer != null)
                countDownTimer.cancel();
            dismissAllowingStateLoss();
            bKeepingIntercom = false;
        }
        else if(bStoppingBroadcast)
            activity.showToast(R.string.intercomwifi_stopping);
        else stopBroadcasting();
    }

    private void stopBroadcasting() {
        bStoppingBroadcast = true;
        // One more finished broadcast (a recording or a message) towards the rate prompt.
        canReview++;
        // The speaker calls run off the UI thread, and close() posts the dismissal back.
        new Thread(() -> {
            // restorePlayback chooses between returning each active speaker to its earlier track
            // state and pausing it. Inactive speakers are left alone either way.
            if(restorePlayback) {
                for(Speaker speaker : allSpeakers.values())
                    if(speaker.active) speaker.restoreTrackStatus();
                close();
            }
            else {
                for(Speaker speaker : allSpeakers.values())
                    if(speaker.active) speaker.pause();
                close();
            }
        }).start();
    }
}
