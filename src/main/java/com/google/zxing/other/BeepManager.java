package com.google.zxing.other;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

/**
 * Plays a short sound from a raw resource once and vibrates briefly. Written for this app: no
 * served package holds this class.
 */
public class BeepManager {

    private static final long VIBRATE_DURATION = 200L;

    private final Context context;
    private final int rawId;

    public BeepManager(Context context, int rawId) {
        this.context = context;
        this.rawId = rawId;
    }

    public void playBeepSoundAndVibrate() {
        // create() prepares the player and answers null when the sound can't be opened; the
        // vibration still comes.
        MediaPlayer mediaPlayer = MediaPlayer.create(context, rawId);
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mediaPlayer.start();
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VIBRATE_DURATION);
    }
}
