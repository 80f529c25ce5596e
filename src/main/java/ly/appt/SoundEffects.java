package ly.appt;

import android.content.Context;
import android.media.MediaPlayer;

import com.artstudio.livemonstercamera.R;

public class SoundEffects {

    /**
     * The player that sounds now; null when nothing plays.
     */
    private static MediaPlayer sPlayer;

    /**
     * Starts the launch sound.
     */
    public static SoundEffects create(Context context) {
        stopSound();
        // MediaPlayer.create gives null when the sound cannot be played here.
        sPlayer = MediaPlayer.create(context, R.raw.monster_sound);
        if (sPlayer != null) {
            sPlayer.start();
        }
        return new SoundEffects();
    }

    public void stopLaunchSound() {
        stopSound();
    }

    public static void stopSound() {
        if (sPlayer != null) {
            sPlayer.stop();
            sPlayer.release();
            sPlayer = null;
        }
    }
}
