/*
 * Plays a short beep and a vibration after a scan when the matching preference is on. reset
 * creates the ToneGenerator lazily and close frees it. playBeepSoundAndVibrate calls reset itself,
 * so a beep still works if the host skipped reset. All three methods are synchronized on the
 * instance, so creating and releasing the generator never interleave.
 */
package session;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * Beeps and vibrates after a scan, as the settings g_preferences_play_beep and
 * g_preferences_vibrate say (both off by default).
 */
public final class ResultSaver {

    private static final int BEEP_MS = 150;
    private static final long VIBRATE_MS = 200L;

    private ToneGenerator toneGenerator;

    public ResultSaver(Activity activity) {
        // The volume keys then set the loudness of the beep.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /** Readies the beep; the host calls this when it comes to the front. */
    public synchronized void reset() {
        // Does nothing while a generator exists, so repeated calls are cheap.
        if (toneGenerator == null) {
            try {
                // The constructor can throw a RuntimeException when audio output can't be opened.
                // The field then stays null, and the next call tries again.
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            } catch (RuntimeException e) {
                // No audio output to beep on: the scan stays silent.
                toneGenerator = null;
            }
        }
    }

    public synchronized void playBeepSoundAndVibrate(SharedPreferences preferences, Activity activity) {
        if (preferences.getBoolean("g_preferences_play_beep", false)) {
            reset();
            if (toneGenerator != null) {
                // A 150 ms beep; a missing generator means no sound, but the vibration below still
                // runs.
                toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MS);
            }
        }
        if (preferences.getBoolean("g_preferences_vibrate", false)) {
            final Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // One 200 ms pulse, using the single-argument vibrate call.
                vibrator.vibrate(VIBRATE_MS);
            }
        }
    }

    /** Frees the beep's audio; the host calls this when it leaves the front. */
    public synchronized void close() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
