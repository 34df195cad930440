/*
 * Checks audio against Robolectric shadows. A strong metronome click scheduled for a future time
 * must play once, on time, at the set volume, after which its timer thread must end.
 * MediaCodecPlayer must open a fake two-second AAC track, follow play, pause and stop through its
 * status, pass its volume to the AudioTrack, report the finish to its delegate, and refuse a path
 * that has no track.
 */
package jp.co.solritec.quattro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import jp.co.solritec.Audio.AudioPlayerDelegate;
import jp.co.solritec.Audio.MediaCodecPlayer;
import jp.co.solritec.QUI.Scripts.MetronomeScripts;

public class AudioTest extends AppTestBase {

    @Test
    public void strongClickPlaysWhenItsTimeHasComeAtTheVolumeSet() throws Exception {
        Object metronome = null;
        // The MetronomeScripts instance is taken from the private scripts array of QUIScripts,
        // because the test needs its SoundPool.
        for (Object script : (Object[]) ReflectionHelpers.getField(shadowOf(webView).getJavascriptInterface("QUI"), "scripts")) {
            if (script instanceof MetronomeScripts) {
                metronome = script;
            }
        }
        SoundPool pool = ReflectionHelpers.getField(metronome, "soundPool");
        List<ShadowSoundPool.Playback> played = ReflectionHelpers.getField(shadowOf(pool), "playedSounds");

        call("metronomeSetVolume", "{\"volume\":0.5}");
        // Set 300 ms ahead, so nothing should have played right after the call; the loop then
        // waits up to 5 s past that moment.
        long at = System.currentTimeMillis() + 300;
        call("metronomePlayStrongClick", "{\"timestamp\":" + at + "}");
        assertTrue(played.isEmpty());
        while (played.isEmpty() && System.currentTimeMillis() < at + 5000) {
            Thread.sleep(10);
        }
        assertEquals(1, played.size());
        // The sound must be the strong click, played at 0.5 on both channels.
        assertEquals((int) ReflectionHelpers.getField(metronome, "strongClickSoundId"), played.get(0).soundId);
        assertEquals(0.5f, played.get(0).leftVolume, 0f);
        assertEquals(0.5f, played.get(0).rightVolume, 0f);

        // the click's timer thread ends once it has played
        while (timerThreads() > 0 && System.currentTimeMillis() < at + 5000) {
            Thread.sleep(10);
        }
        assertEquals(0, timerThreads());
    }

    private static long timerThreads() {
        // java.util.Timer names its threads Timer-0, Timer-1 and so on, so this counts the live
        // timer threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void playerOpensPlaysPausesStopsAndTellsItsDelegate() {
        String song = "/music/song.m4a";
        // Mono AAC at 44100 Hz lasting 2,000,000 µs, which is the 2 s that totalTime must report
        // as 2.0.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        format.setLong(MediaFormat.KEY_DURATION, 2_000_000);
        // 2 * 44100 * 2 = 176400 bytes, as much as 2 s of 16-bit mono samples.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song), format, new byte[2 * 44100 * 2]);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        List<Integer> written = Collections.synchronizedList(new ArrayList<>());
        // Records the length of each PCM block the AudioTrack receives; the list is synchronized
        // in case writes come from another thread.
        ShadowAudioTrack.addAudioDataListener((track, pcm, pcmFormat) -> written.add(pcm.length));
        List<String> finished = new ArrayList<>();

        MediaCodecPlayer player = new MediaCodecPlayer(activity);
        player.delegate = new AudioPlayerDelegate() {
            public void audioPlayerDidFinishPlaying(String url) {
                finished.add(url);
            }

            public void audioPlayerDidEndSong(String url) {
            }

            public void audioPlayerErrorDidOccur(String url) {
            }
        };
        assertTrue(player.open(song));
        assertEquals(2.0f, player.totalTime(), 0f);
        player.volume(0.5f);
        player.play();
        // Status must read 1 after play, 2 after pause and 0 after stop.
        assertEquals(1, player.status());
        Object track = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "output"), "audioTrack");
        // The volume of 0.5 must reach the AudioTrack held by the player's output.
        assertEquals(0.5f, (float) ReflectionHelpers.getField(track, "mLeftVolume"), 0f);
        assertFalse(written.isEmpty());
        player.pause();
        assertEquals(2, player.status());
        player.stop();
        assertEquals(0, player.status());
        // Stopping must report the finish exactly once, with the opened path.
        assertEquals(Collections.singletonList(song), finished);

        // A path with no registered track must fail to open and leave file() null.
        assertFalse(player.open("/music/missing.m4a"));
        assertNull(player.file());
    }
}
