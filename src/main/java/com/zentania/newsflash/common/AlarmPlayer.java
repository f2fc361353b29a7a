/*
 * Foreground service that plays one alert sound per start command, chosen by a sound code taken
 * from the intent action or from Api settings. It keeps a single MediaPlayer across commands and
 * recreates it only when the code or the custom sound URI changes. It records the music stream
 * volume before each start and puts it back when playback completes, is stopped, or stalls. A
 * Handler runs a watchdog that stops the service if playback does not advance.
 */
package com.zentania.newsflash.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

/**
 * Plays the selected alert sound and restores the music stream volume when done
 */
public class AlarmPlayer extends Service {
    private ApplicationContext applicationContext;
    private MediaPlayer mediaPlayer;
    private int lastSoundCode = 1;
    private Uri customSoundUri;
    private Handler handler;
    private Api api;
    AudioManager audioManager;
    int originalVolume = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        applicationContext = ApplicationContext.get(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        Utils.startForegroundInvisible(this, 4534);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Api is fetched lazily on the first command, after onCreate has set applicationContext.
        if (api == null) api = Api.getInstance(applicationContext);
        try {

            int soundCode = api.getSoundCode();
            // A non-null action overrides the stored code and must be a decimal integer; anything
            // else throws, and the catch below ends the command without playing.
            if (intent.getAction() != null){
                soundCode = Integer.parseInt(intent.getAction());
            }

            // Code -1 is a stop request: it pauses only a player that is currently playing, and
            // returns without changing the stored player or code.
            if (soundCode == -1) {
                if ((mediaPlayer != null)&&(mediaPlayer.isPlaying())){
                    mediaPlayer.pause();
                    handler.removeCallbacksAndMessages(null);
                    recoverOriginalVolume();
                    stopSelf();
                }
                return super.onStartCommand(intent, flags, startId);
            }

            // A new player is needed when none exists, when the code changed, or when the current
            // custom sound (code 5) no longer matches the URI saved in Api. Otherwise the existing
            // player is reused and just rewound.
            if ((mediaPlayer == null)
                    || (lastSoundCode != soundCode)
                    || ((lastSoundCode == 5) && ((customSoundUri == null) || (!customSoundUri.equals(api.getCustomSound()))))) {

                // Codes other than 5 map to a bundled sound resource through
                // Utils.getSoundFromCode, while code 5 plays the user-chosen URI from Api.
                if (soundCode != 5) {
                    int soundId = Utils.getSoundFromCode(this, soundCode);
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                        handler.removeCallbacksAndMessages(null);
                        recoverOriginalVolume();
                    }
                    mediaPlayer = MediaPlayer.create(this.getApplicationContext(), soundId);
                    logDebug("create regular alarm media player");
                } else if ((customSoundUri == null) || (!customSoundUri.equals(api.getCustomSound()))) {
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                        handler.removeCallbacksAndMessages(null);
                        recoverOriginalVolume();
                    }
                    mediaPlayer = MediaPlayer.create(this.getApplicationContext(), api.getCustomSound());
                    // Stored so a later command can tell whether the custom sound has changed in
                    // Api.
                    customSoundUri = Uri.withAppendedPath(api.getCustomSound(), "");
                    logDebug("create custom alarm media player");
                }

                lastSoundCode = soundCode;

                // On natural completion, the pending watchdog is dropped, the service stops and
                // the music volume is put back.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        logDebug("setOnCompletionListener");
                        handler.removeCallbacksAndMessages(null);
                        stopSelf();
                        recoverOriginalVolume();
                    }
                });
            }

            // Starting while already playing restarts the sound from the beginning instead of
            // overlapping it.
            if (mediaPlayer.isPlaying()) {
                logDebug("isPlaying");
                mediaPlayer.pause();
                handler.removeCallbacksAndMessages(null);
                recoverOriginalVolume();
            }

            // Maps the 0–100 volume setting onto a logarithmic gain of 1 − ln(100 −
            // level)/ln(100). Level 0 gives 0, level 90 gives 1 − ln 10/ln 100 = 0.5, and level 99
            // gives 1.
            float volumeLog = (float) (1 - (Math.log(100 - api.getVolumeLevel()) / Math.log(100)));
            mediaPlayer.setVolume(volumeLog, volumeLog);
            // Saved before start so recoverOriginalVolume can restore the stream; it stays -1
            // until the first start, in which case nothing is restored.
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            logDebug("Start");
            mediaPlayer.seekTo(0);
            mediaPlayer.setLooping(false);
            mediaPlayer.start();
            // Every 5 seconds, stop if playback has not advanced past the expected position
            Runnable playbackCheck = new Runnable() {
                private int step = 1;

                @Override
                public void run() {
                    // At the n-th check, n × 5 s after start, the position must have passed n ×
                    // 5000 ms. For example, a player still under 5000 ms at the first check is
                    // treated as stuck, so it is paused and the service stops.
                    if (mediaPlayer.getCurrentPosition() < step * 5000) {
                        logDebug("mHandler");
                        mediaPlayer.pause();
                        stopSelf();
                        recoverOriginalVolume();
                    } else {
                        step++;
                        handler.postDelayed(this, 5000);
                    }
                }
            };

            handler.postDelayed(playbackCheck, 5000);

        } catch (Exception e) {
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public void recoverOriginalVolume() {
        if (originalVolume >= 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        logDebug("onDestroy");
        // Releasing the player together with clearing the handler keeps any pending watchdog from
        // touching a released player.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        handler.removeCallbacksAndMessages(null);
    }

    private void logDebug(String message) {
        Utils.d(message, AlarmPlayer.class.getSimpleName());
    }
}
