/*
 * Plays two metronome click sounds from app assets at wall-clock times the caller requests. The
 * constructor builds a SoundPool and loads both sounds. Each play request then schedules a
 * one-shot Timer that fires at the given timestamp. The shared volume field is read when a click
 * fires, not when it is scheduled.
 */
package jp.co.solritec.QUI.Scripts;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.solritec.QUI.IQUIScriptCallback;
import jp.co.solritec.quattro.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MetronomeScripts extends ScriptsBase {
    private MainActivity context;
    private SoundPool soundPool;
    private int strongClickSoundId;
    private int weakClickSoundId;
    /**
     * Applied equally to the left and right channels. A change also affects clicks that are
     * scheduled but have not played yet.
     */
    private float volume = 1.0f;

    public MetronomeScripts(MainActivity context, IQUIScriptCallback callback) {
        super(callback);
        this.context = context;
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        this.soundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(20)
                .build();

        // If either asset fails to load, only a stack trace is printed, and the sound ids keep
        // their default values.
        try {
            this.strongClickSoundId = loadSound("B1_Metro_Start.wav");
            this.weakClickSoundId = loadSound("B2_Metro_1of4.wav");
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void metronomePlayStrongClick(JSONObject json) {
        try {
            long timestamp = json.getLong("timestamp");
            playSound(this.strongClickSoundId, timestamp);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void metronomePlayWeakClick(JSONObject json) {
        try {
            long timestamp = json.getLong("timestamp");
            playSound(this.weakClickSoundId, timestamp);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void metronomeSetVolume(JSONObject json) {
        try {
            this.volume = (float) json.getDouble("volume");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void playSound(int soundId, long timestamp) {
        // a timestamp already in the past plays immediately
        long delay = Math.max(0, timestamp - System.currentTimeMillis());
        // Each click gets its own Timer and thread, cancelled once the click has played. timestamp
        // is epoch milliseconds, on the same clock as currentTimeMillis.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Plays at priority 1 with loop 0, which means no repeat, at normal rate 1.0.
                soundPool.play(soundId, volume, volume, 1, 0, 1.0f);
                timer.cancel();
            }
        }, delay);
    }

    /**
     * Loads from the metronome folder in assets. SoundPool.load returns a sound id at once while
     * decoding continues in the background.
     */
    private int loadSound(String fileName) throws IOException {
        AssetManager assetManager = context.getAssets();
        try (AssetFileDescriptor assetFileDescriptor = assetManager.openFd("metronome/" + fileName)) {
            return this.soundPool.load(assetFileDescriptor, 1);
        }
    }
}
