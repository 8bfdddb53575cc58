/*
 * Plays one audio stream in a foreground service that is driven entirely by start intents. An
 * intent with no action carries a URL, a start offset and a loop flag: the shared MediaPlayer is
 * reset, prepared asynchronously, then seeked and started. A notification is also posted, and its
 * Play, Pause and Stop buttons send action intents back into onStartCommand. Those action intents
 * only steer the existing player. The player is created in onCreate before any command arrives and
 * released in onDestroy after Stop calls stopSelf.
 */
package com.norvario.core.features.audio_playlist

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.norvario.core.R
import com.norvario.core.manifest.ManifestActivity

class AudioPlayerService : Service() {
    /**
     * Created once in onCreate and reused for every track through reset().
     */
    private lateinit var mediaPlayer: MediaPlayer
    private var audioStarted: Boolean = false
    /**
     * Kept between commands: notification action intents carry no "audioURL" extra, so the elvis
     * keeps the last URL.
     */
    private var audioURL: String? = null
    /**
     * Start offset in milliseconds, handed to seekTo once the player is prepared.
     */
    private var audioMilli: Int = 0
    private var loop: Boolean = false

    companion object {
        /**
         * A non-null action marks a notification button press; new-track intents carry no action.
         */
        const val ACTION_PLAY = "com.example.action.PLAY"
        const val ACTION_PAUSE = "com.example.action.PAUSE"
        const val ACTION_STOP = "com.example.action.STOP"

        private const val CHANNEL_ID = "AudioPlayerChannel"
        /**
         * The same id for every startForeground call, so each new track replaces the one
         * notification.
         */
        const val NOTIF_ID = 1
    }

    override fun onCreate() {
        // The channel must exist before startForeground posts a notification on CHANNEL_ID.
        createNotificationChannel()
        mediaPlayer = MediaPlayer()
        super.onCreate()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Audio Playback",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Channel for audio playback notifications"
        }
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        audioURL = intent?.getStringExtra("audioURL") ?: audioURL
        // Unlike the URL, offset and loop fall back to 0 and false on every command, but only the
        // no-action branch reads them.
        audioMilli = intent?.getIntExtra("audioCurrentMilli", 0) ?: 0
        loop = intent?.getBooleanExtra("loop", false) ?: false

        // Each start command without an action (a new track) resets and prepares the player again,
        // also after a Play action.
        if (intent?.action == null) {
            // Returns the player to the idle state, so setDataSource is allowed even while a
            // previous track is playing.
            mediaPlayer.reset()
            mediaPlayer.setDataSource(audioURL)
            mediaPlayer.prepareAsync()
            mediaPlayer.setOnPreparedListener { mp ->
                mp.seekTo(audioMilli)
                mp.start()

                if (loop) {
                    // Rewinds to 0 rather than audioMilli, so each repeat plays the whole track
                    // from its start.
                    mp.setOnCompletionListener {
                        mediaPlayer.pause()
                        mediaPlayer.seekTo(0)
                        mediaPlayer.start()
                    }
                }
            }

            // A service started with startForegroundService must call startForeground soon after,
            // which is why this runs for every new-track command.
            startForeground(NOTIF_ID, createNotification())
        }

        when (intent?.action) {
            ACTION_PLAY -> {
                audioStarted = true
                mediaPlayer.start()
            }
            ACTION_PAUSE -> mediaPlayer.pause()
            ACTION_STOP -> {
                mediaPlayer.pause()
                mediaPlayer.stop()
                // Passing true also removes the notification; stopSelf then leads to onDestroy,
                // which releases the player.
                stopForeground(true)
                stopSelf()
            }
        }
        // The system will not recreate the service with a null intent after killing it.
        return START_NOT_STICKY
    }

    private fun createNotification(): Notification {
        val context = this
        val notificationIntent = Intent(context, ManifestActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            notificationIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle("External Audio Player")
            .setContentText("Playing audio")
            .setSmallIcon(R.drawable.notifications)
            .setContentIntent(pendingIntent)

        // Every button shares request code 0, but the differing actions make the intents unequal,
        // so each gets its own PendingIntent.
        val playIntent = Intent(context, AudioPlayerService::class.java).apply {
            action = ACTION_PLAY
        }
        builder.addAction(
            R.drawable.play,
            "Play",
            PendingIntent.getService(context, 0, playIntent, PendingIntent.FLAG_MUTABLE)
        )

        val pauseIntent = Intent(context, AudioPlayerService::class.java).apply {
            action = ACTION_PAUSE
        }
        builder.addAction(
            R.drawable.pause,
            "Pause",
            PendingIntent.getService(context, 0, pauseIntent, PendingIntent.FLAG_MUTABLE)
        )

        val stopIntent = Intent(context, AudioPlayerService::class.java).apply {
            action = ACTION_STOP
        }
        builder.addAction(
            R.drawable.ic_baseline_stop_24px,
            "Stop",
            PendingIntent.getService(context, 0, stopIntent, PendingIntent.FLAG_MUTABLE)
        )

        return builder.build()
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer.release()
    }

    override fun onBind(intent: Intent): IBinder? {
        // Only started, never bound.
        return null
    }
}
