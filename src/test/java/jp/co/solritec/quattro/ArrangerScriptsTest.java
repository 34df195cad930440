/*
 * Drives the arranger scripts through the bridge the way the page does. It checks the style list
 * and file copy, the tempo range, division changes, the sync-start and auto-fill switches, pedal
 * mode, bass inversion and only-drums, the arranger type, play status and style logging. Results
 * are read from quiCallback replies or from ArrangerIF's static fields.
 */
package jp.co.solritec.quattro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import jp.co.solritec.ArrIF.ArrangerIF;
import jp.co.solritec.QUI.QUIScripts;

public class ArrangerScriptsTest extends AppTestBase {

    @Test
    public void styleListIsSent() throws Exception {
        // Expects two styles; each must name a file that opens under assets/stl and carry a
        // non-empty name.
        JSONArray styles = response("arrangerRequestFileList", null).getJSONArray("styles");
        assertEquals(2, styles.length());
        for (int i = 0; i < styles.length(); i++) {
            String file = styles.getJSONObject(i).getString("file");
            activity.getAssets().open("stl/" + file).close();
            assertFalse(styles.getJSONObject(i).getString("name").isEmpty());
        }
    }

    @Test
    public void setFileCopiesTheStyleAndSelectsIt() throws Exception {
        // No reply is expected. The asset must be copied byte for byte into the contents folder,
        // and that copy's path must become ArrangerIF.stylePath.
        assertNull(call("arrangerSetFile", "{\"file\":\"pop.stl\"}"));
        File copy = new File(QUIScripts.getContentsDir(activity), "pop.stl");
        assertEquals(copy.getAbsolutePath(), ArrangerIF.stylePath);
        try (InputStream asset = activity.getAssets().open("stl/pop.stl")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }

        // A name with ../ is expected to change nothing: stylePath stays on pop.stl, and no
        // rock.stl appears in the files dir, which is the parent of the contents folder.
        assertNull(call("arrangerSetFile", "{\"file\":\"../rock.stl\"}"));
        assertEquals(copy.getAbsolutePath(), ArrangerIF.stylePath);
        assertFalse(new File(activity.getFilesDir(), "rock.stl").exists());
    }

    @Test
    public void tempoInRangeIsTakenAndOutOfRangeIgnored() {
        // Tempo arrives as a string and is answered as a bare number.
        call("arrangerSetTempo", "{\"tempo\":\"90\"}");
        assertEquals("quiCallback('arrangerRequestTempo', null, 90)", call("arrangerRequestTempo", null));
        call("arrangerSetTempo", "{\"tempo\":\"120\"}");
        // 300 is expected to be dropped, so the request still answers 120, the last accepted
        // tempo.
        call("arrangerSetTempo", "{\"tempo\":\"300\"}");
        assertEquals("quiCallback('arrangerRequestTempo', null, 120)", call("arrangerRequestTempo", null));
    }

    @Test
    public void variationIntroAndEndingSetTheNextDivision() throws Exception {
        // Variation 2 followed by start makes both the current and the next division 2.
        call("arrangerSetVariation", "{\"variation\":\"2\"}");
        call("arrangerStart", null);
        assertEquals("quiCallback('arrangerRequestDivision', null, {current: 2, next: 2})", call("arrangerRequestDivision", null));
        call("arrangerGoToIntro", null);
        // Intro and ending only move next; current stays at 2.
        assertEquals(ArrangerIF.kDivIntro, response("arrangerRequestDivision", null).getInt("next"));
        call("arrangerGoToEnding", null);
        JSONObject division = response("arrangerRequestDivision", null);
        assertEquals(2, division.getInt("current"));
        assertEquals(ArrangerIF.kDivEnding, division.getInt("next"));
    }

    @Test
    public void syncStartAndAutoFillTakeTrueOnly() {
        // TRUE is expected to switch on just like true, so the comparison ignores case; yes and
        // false both give 0.
        call("arrangerSetSyncStart", "{\"onOrOff\":\"TRUE\"}");
        call("arrangerSetAutoFill", "{\"onOrOff\":\"true\"}");
        assertEquals(1, ArrangerIF.syncStart);
        assertEquals(1, ArrangerIF.autoFillIn);
        call("arrangerSetSyncStart", "{\"onOrOff\":\"yes\"}");
        call("arrangerSetAutoFill", "{\"onOrOff\":\"false\"}");
        assertEquals(0, ArrangerIF.syncStart);
        assertEquals(0, ArrangerIF.autoFillIn);
    }

    @Test
    public void pedalModeKeepsOnePedalAtMost() {
        // Modes 1, 2 and then 0 are each set and read back as the same number, leaving mode 0 at
        // the end.
        for (String mode : new String[] {"1", "2", "0"}) {
            call("arrangerSetRhythmStartStopPedalMode", "{\"mode\":\"" + mode + "\"}");
            assertEquals("quiCallback('arrangerRequestRhythmStartStopPedalMode', null, " + mode + ")",
                    call("arrangerRequestRhythmStartStopPedalMode", null));
        }
    }

    @Test
    public void bassInversionAndOnlyDrumsAreSetToggledAndSent() {
        // Here the value is a JSON number, unlike the string values in the tests above.
        call("arrangerSetBassInversion", "{\"value\":1}");
        assertEquals("quiCallback('arrangerRequestBassInversion', null, 1)", call("arrangerRequestBassInversion", null));
        call("arrangerSetOnlyDrums", "{\"value\":0}");
        // Each toggle flips the value, 0 to 1 and then back to 0.
        call("arrangerToggleOnlyDrums", null);
        assertEquals("quiCallback('arrangerRequestOnlyDrums', null, 1)", call("arrangerRequestOnlyDrums", null));
        call("arrangerToggleOnlyDrums", null);
        assertEquals("quiCallback('arrangerRequestOnlyDrums', null, 0)", call("arrangerRequestOnlyDrums", null));
    }

    @Test
    public void arrangerTypeIsSet() {
        // Each call must leave ArrangerIF.arrType at the matching constant.
        call("arrangerSetTypeIntel", null);
        assertEquals(ArrangerIF.kArrTypeIntel, ArrangerIF.arrType);
        call("arrangerSetTypePiano", null);
        assertEquals(ArrangerIF.kArrTypePiano, ArrangerIF.arrType);
        call("arrangerSetTypeStandard", null);
        assertEquals(ArrangerIF.kArrTypeStandard, ArrangerIF.arrType);
    }

    @Test
    public void playStatusFollowsStartAndStop() {
        // Depends on QUIScripts setting isArrangerPlaying after start and stop; the replies must
        // be true and then false.
        call("arrangerStart", null);
        assertEquals("quiCallback('arrangerRequestPlayStatus', null, true)", call("arrangerRequestPlayStatus", null));
        call("arrangerStop", null);
        assertEquals("quiCallback('arrangerRequestPlayStatus', null, false)", call("arrangerRequestPlayStatus", null));
    }

    @Test
    public void styleLogIsStored() throws Exception {
        // Passes through to QUILog. dbRequestAllLogs is expected to group logs by class name, with
        // this single one under StyleLog.
        call("arrangerSendStyleLog", "{\"data\":\"pop.stl\"}");
        JSONArray styleLogs = response("dbRequestAllLogs", "{}").getJSONArray("StyleLog");
        assertEquals(1, styleLogs.length());
        assertEquals("pop.stl", styleLogs.getJSONObject(0).getString("data"));
    }
}
