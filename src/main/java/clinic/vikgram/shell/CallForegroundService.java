/*
 * Runs the ongoing call as a foreground service with a call notification and switches the device
 * audio to communication mode while it runs. MainActivity starts it with ACTION_START and the
 * foreground types it has worked out, and stops it with stopService. onStartCommand promotes the
 * service to the foreground first and only then takes the audio mode. Every stop path
 * (ACTION_STOP, task removal, destruction) goes through releaseCallAudio, which puts back the mode
 * saved by holdCallAudio.
 */
package clinic.vikgram.shell;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class CallForegroundService extends Service {
    static final String ACTION_START = "clinic.vikgram.shell.CALL_START";
    static final String ACTION_STOP = "clinic.vikgram.shell.CALL_STOP";
    static final String EXTRA_TYPES = "types";
    private static final String CHANNEL = "vikgram_call";
    private static final int NOTE_ID = 7;

    private AudioManager audio;
    /**
     * Mode in force before the call, saved by holdCallAudio and restored by releaseCallAudio;
     * MODE_NORMAL until a call has been held.
     */
    private int previousMode = AudioManager.MODE_NORMAL;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopCall();
            return START_NOT_STICKY;
        }
        // The system restarts a START_STICKY service with a null intent, so types is 0 then and
        // the restart takes one of the two fallback branches below.
        int types = intent == null ? 0 : intent.getIntExtra(EXTRA_TYPES, 0);
        Notification notification = notification();
        try {
            // On Android R and later a non-zero mask is passed as given; zero falls through to
            // FOREGROUND_SERVICE_TYPE_MANIFEST on Q and later, which means every type declared in
            // the manifest.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && types != 0) {
                startForeground(NOTE_ID, notification, types);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTE_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
            } else {
                startForeground(NOTE_ID, notification);
            }
        } catch (RuntimeException error) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Audio is switched only after the foreground promotion has succeeded.
        holdCallAudio();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        releaseCallAudio();
        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (RuntimeException ignored) {
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopCall();
        super.onTaskRemoved(rootIntent);
    }

    private void stopCall() {
        releaseCallAudio();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * A repeated start command finds audio already set and returns, so the mode saved by the first
     * call is not overwritten with MODE_IN_COMMUNICATION.
     */
    private void holdCallAudio() {
        if (audio != null) {
            return;
        }
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audio == null) {
            return;
        }
        previousMode = audio.getMode();
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    private void releaseCallAudio() {
        if (audio == null) {
            return;
        }
        audio.setMode(previousMode);
        // Clearing the field makes a second release a no-op and lets a later hold save a fresh
        // mode.
        audio = null;
    }

    private Notification notification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel is created only if it is missing; later calls reuse it.
        if (manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL,
                    getString(R.string.call_channel),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent open = new Intent(this, MainActivity.class);
        open.setAction(Intent.ACTION_MAIN);
        open.addCategory(Intent.CATEGORY_LAUNCHER);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single reusable PendingIntent, and
        // FLAG_IMMUTABLE stops the receiver from altering the intent.
        PendingIntent click = PendingIntent.getActivity(
                this,
                0,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_call)
                .setContentTitle(getString(R.string.call_notification))
                .setContentText(getString(R.string.call_notification_text))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setContentIntent(click)
                .build();
    }
}
