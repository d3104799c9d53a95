/*
 * Runs as a foreground service that keeps an HTTP server listening on Utils.Port for as long as
 * the service lives. onCreate builds a silent notification, starts the server and moves the
 * service into the foreground with that notification; onDestroy undoes the three steps in reverse
 * order. The server answers GET requests with the start tone, the recording or message audio, or a
 * PNG logo. It reads the tone index and file paths from Utils at request time, so changes there
 * apply to the next request.
 */
package frontier.intercomwifi.Model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.koushikdutta.async.http.server.AsyncHttpServer;

import frontier.intercomwifi.Activity.MainActivity;
import frontier.intercomwifi.R;
import frontier.intercomwifi.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class ServerService extends Service {

    private NotificationManager notificationManager = null;
    private Notification notification = null;

    private AsyncHttpServer httpServer = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification must exist before startAsForeground, which does nothing while notification is
        // null.
        createNotification();
        startHttpServer();
        startAsForeground();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopAsForeground();
        stopHttpServer();
        destroyNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding yields no binder, so the service is driven only by start and stop.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the system kills the process, the service is not recreated until it
        // is started again.
        return START_NOT_STICKY;
    }

    private void createNotification() {
        notificationManager = (NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_NONE, with no lights, vibration or sound, keeps the channel silent.
            // Channels are needed only from Android O on.
            NotificationChannel notificationChannel = new NotificationChannel(Utils.SERVER_CHANNEL_ID, getApplicationContext().getString(R.string.intercomwifi_server_service), NotificationManager.IMPORTANCE_NONE);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setVibrationPattern(new long[]{ 0 });
            notificationChannel.setSound(null, null);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            if(notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        Intent mIntent = new Intent(getApplicationContext(), MainActivity.class);
        // Tapping the notification brings MainActivity forward, clearing the activities above it
        // and reusing an existing top instance instead of stacking a new one.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 525, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification = new NotificationCompat.Builder(getApplicationContext(), Utils.SERVER_CHANNEL_ID)
                .setContentTitle(getApplicationContext().getString(R.string.intercomwifi_server_service))
                .setContentText(getApplicationContext().getString(R.string.intercomwifi_service_note))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVibrate(new long[]{0})
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)
                .setOngoing(true)
                .setSound(null)
                .setColorized(false)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setContentIntent(contentIntent)
                .build();
    }

    private void destroyNotification() {
        if(notificationManager != null) {
            // Removes the notification posted through startForeground, which uses the same
            // Utils.SERVER_NOTIFICATION_ID.
            notificationManager.cancel(Utils.SERVER_NOTIFICATION_ID);
        }
    }

    // Serves the start tone, the recording, the message and the logo over HTTP
    private void startHttpServer() {
        httpServer = new AsyncHttpServer();

        // A single catch-all route is registered, and the handler picks the asset by path suffix,
        // so any prefix before the file name is accepted.
        httpServer.get("/(.*)", (request, response) -> {
            if (request.getPath().endsWith("/start_tone.mp3")) {
                // Utils.startToneIndex is zero-based, while the asset names start at one: index 0
                // opens tones/tone_1.mp3.
                String path = String.format(Locale.getDefault(), "tones/tone_%d" + ".mp3", Utils.startToneIndex + 1);
                InputStream stream;
                try {
                    stream = getAssets().open(path);
                    response.sendStream(stream, stream.available());
                } catch (IOException ignored) {}
            } else if (request.getPath().endsWith("/recording.mp3")) {
                // Served only once a recording path has been set. The file is read when it is
                // requested, so it reflects whatever is stored at that path at the time.
                if (Utils.recordingFilePath != null)
                    response.sendFile(new File(Utils.recordingFilePath));
            } else if (request.getPath().endsWith("/message.mp3")) {
                if (Utils.messageFilePath != null)
                    response.sendFile(new File(Utils.messageFilePath));
            } else if (request.getPath().endsWith("/intercom_wifi.png")) {
                Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.intercomwifi_http)).getBitmap();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The drawable is re-encoded as PNG on each request; PNG is lossless, so the
                // quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                ByteArrayInputStream re_stream = new ByteArrayInputStream(stream.toByteArray());
                response.sendStream(re_stream, re_stream.available());
            }
        });

        httpServer.listen(Utils.Port);
    }

    private void stopHttpServer() {
        if (httpServer != null) {
            httpServer.stop();
        }
        // Setting the field to null lets a second stop pass through harmlessly.
        httpServer = null;
    }

    private void startAsForeground() {
        if (notification != null) {
            startForeground(Utils.SERVER_NOTIFICATION_ID, notification);
        }
    }

    private void stopAsForeground() {
        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    private NotificationCompat.Action getAction(Context context, int requestCode, String title, int icon) {
        // The broadcast's action string is the title itself, limited to this package.
        // FLAG_CANCEL_CURRENT replaces any earlier intent with the same request code.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, new Intent(title).setPackage(context.getPackageName()), PendingIntent.FLAG_CANCEL_CURRENT);
        return new NotificationCompat.Action(icon, title, pendingIntent);
    }
}
