/*
 * Bridges script requests to the native arranger interface ArrangerIF. Setters read fields from a
 * JSONObject and pass them on, and queries report ArrangerIF values back through scriptCallback
 * under getMethodName(). Style files are copied from bundled assets into the contents directory on
 * first use, then selected by absolute path. The public flag isArrangerPlaying is the only shared
 * state, and this class only reads it.
 */
package jp.co.solritec.QUI.Scripts;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import jp.co.solritec.ArrIF.ArrangerIF;
import jp.co.solritec.QUI.IQUIScriptCallback;
import jp.co.solritec.QUI.Models.StyleLog;
import jp.co.solritec.QUI.QUILog;
import jp.co.solritec.QUI.QUIScripts;
import jp.co.solritec.quattro.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ArrangerIFを使ったスクリプトをまとめたクラス。
 *
 */
public class ArrangerScripts extends ScriptsBase {
    private MainActivity context;

    /**
     * Pedal controller numbers. The start/stop pedal mode is encoded by which one of them is set
     * to 1.
     */
    private final int kPedalCtrlNumLeft = 67;
    private final int kPedalCtrlNumCenter = 66;

    /**
     * Being public, it can be written from outside. arrangerRequestPlayStatus sends it as the text
     * true or false.
     */
    public boolean isArrangerPlaying = false;

    public ArrangerScripts(MainActivity ctx,IQUIScriptCallback callback) {
        super(callback);
        context = ctx;
    }



    public void arrangerRequestFileList() {

        AssetManager assetManager = context.getResources().getAssets();
        JSONObject object = null;

        InputStream inputStream = null;
        try {

            inputStream = assetManager.open("stl/style_list.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            object = new JSONObject(builder.toString());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        // If opening, reading or parsing failed, object is still null and %s formats it as the
        // text null, so the callback still fires.
        scriptCallback(getMethodName(), String.format("%s", object));
    }

    public void arrangerSetFile(JSONObject object) {
        try {
            String filename = object.getString("file");
            String path = QUIScripts.getContentsDir(context).getAbsolutePath();
            String fullpath = String.format("%s/%s", path, filename);
            File destination = new File(fullpath);
            // The name comes from the request. A name such as "../x" that resolves outside the
            // contents directory is rejected silently, before anything is created or selected.
            if (!isInsideDirectory(new File(path), destination)) {
                return;
            }
            // An existing file is reused, so each asset is copied only once.
            if (!destination.exists()) {
               // マスターフォルダから目的のstlファイルをコピー
                // Both streams are closed, and a copy that fails partway is deleted so that the
                // next request copies it again.
                try (InputStream input = context.getResources().getAssets().open("stl/" + filename)) {
                    // The empty file is created first so its permissions can be narrowed before
                    // any bytes land. Each permission is cleared for everyone, then granted to the
                    // owner only, which leaves owner read and write and no execute.
                    destination.createNewFile();
                    // アクセス権を設定
                    destination.setReadable(false, false);
                    destination.setReadable(true, true);
                    destination.setWritable(false, false);
                    destination.setWritable(true, true);
                    destination.setExecutable(false, false);
                    try (FileOutputStream output = new FileOutputStream(destination)) {
                        // Copies 1 KB at a time until read returns -1. Writing only size bytes
                        // keeps a short last read from adding stale bytes.
                        byte[] buffer = new byte[1024];
                        while (true) {
                            int size = input.read(buffer);
                            if (size < 0) {
                                break;
                            }
                            output.write(buffer, 0, size);
                        }
                    }
                } catch (IOException e) {
                    destination.delete();
                    // Rethrowing reaches the outer catch, so selectStyle is skipped after a failed
                    // copy.
                    throw e;
                }
            }
            ArrangerIF.selectStyle(destination.getAbsolutePath());
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * The trailing separator stops a sibling like "/data/contents2/a" from passing as inside
     * "/data/contents". Canonical paths resolve ".." segments and symbolic links before the prefix
     * test.
     */
    private static boolean isInsideDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }

    public void arrangerStart() {
        ArrangerIF.arrStart();
    }

    public void arrangerStop() {
        ArrangerIF.arrStop();
    }

    public void arrangerRequestCode() {
        String chordName = ArrangerIF.getCurChordName();
        // Single quotes make the chord name a quoted string, unlike the bare number sent for
        // tempo.
        scriptCallback(getMethodName(), String.format("'%s'", chordName));
    }

    public void arrangerRequestTempo() {
        int bpm = ArrangerIF.getCurTempo();
        scriptCallback(getMethodName(), String.format("%s", bpm));
    }

    public void arrangerRequestDivision() {
        // Locale.US keeps the digits ASCII whatever the device locale.
        scriptCallback(getMethodName(), String.format(Locale.US,"{current: %d, next: %d}", ArrangerIF.getCurDiv(), ArrangerIF.getNextDiv()));
    }

    public void arrangerSetTempo(JSONObject object) {

        try {
            String tempoString = object.getString("tempo");
            int tempo = Integer.parseInt(tempoString);

            // Tempos outside 20 to 250 inclusive are dropped silently: "300" changes nothing,
            // while "250" is applied.
            if (20 <= tempo && tempo <= 250) {
                ArrangerIF.setTempo(tempo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void arrangerSetVariation(JSONObject object) {

        try {
            String variationString = object.getString("variation");
            int variation = Integer.parseInt(variationString);
            ArrangerIF.setVariation(variation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void arrangerSetSyncStart(JSONObject object) throws JSONException {
        String onOrOffString = object.getString("onOrOff");
        // parseBoolean is true only for "true" in any case, so "1" or "on" switches the option
        // off. A missing key throws JSONException to the caller, unlike in the tempo setter.
        boolean onOrOff = Boolean.parseBoolean(onOrOffString);
        ArrangerIF.setSyncStart(onOrOff ? 1 : 0);
    }

    public void arrangerSetAutoFill(JSONObject object) throws JSONException {
        String onOrOffString = object.getString("onOrOff");
        boolean onOrOff = Boolean.parseBoolean(onOrOffString);
        ArrangerIF.setAutoFillIn(onOrOff ? 1 : 0);
    }

    public void arrangerGoToIntro() {

        ArrangerIF.setIntro();
    }

    public void arrangerGoToEnding() {
        ArrangerIF.setEnding();
    }

    public void arrangerRequestRhythmStartStopPedalMode() {
        int mode = 0;
        // The left pedal is checked first, so if both controllers are set the mode reads 1. If
        // neither is set, the mode is 0.
        if (ArrangerIF.getPedalSetting(kPedalCtrlNumLeft) == 1) {
            mode = 1;
        } else {
            if (ArrangerIF.getPedalSetting(kPedalCtrlNumCenter) == 1) {
                mode = 2;
            }
        }
        scriptCallback(getMethodName(), String.format(Locale.US,"%d", mode));
    }

    public void arrangerSetRhythmStartStopPedalMode(JSONObject object) throws JSONException {
        String modeString = object.getString("mode");
        int mode = Integer.parseInt(modeString);
        // Each known mode writes both controllers so that at most one stays on. Any other value
        // leaves the pedals as they were.
        switch(mode) {
            case 0:
                ArrangerIF.setPedalSetting(kPedalCtrlNumLeft, 0);
                ArrangerIF.setPedalSetting(kPedalCtrlNumCenter, 0);
                break;
            case 1:
                ArrangerIF.setPedalSetting(kPedalCtrlNumLeft, 1);
                ArrangerIF.setPedalSetting(kPedalCtrlNumCenter, 0);
                break;
            case 2:
                ArrangerIF.setPedalSetting(kPedalCtrlNumLeft, 0);
                ArrangerIF.setPedalSetting(kPedalCtrlNumCenter, 1);
                break;
            default:
                break;
        }
    }

    public void arrangerRequestPlayStatus() {

        scriptCallback(getMethodName(), String.format("%s", isArrangerPlaying ? "true" : "false"));
    }

    public void arrangerRequestBassInversion() {
        int invFlag = ArrangerIF.getKeyBassInvSw();
        scriptCallback(getMethodName(), String.format(Locale.US,"%d", invFlag));
    }

    public void arrangerRequestOnlyDrums() {
        int onlyDrumFlag = ArrangerIF.getKeyOnlyDrumsSw();
        scriptCallback(getMethodName(), String.format(Locale.US,"%d", onlyDrumFlag));

    }

    public void arrangerSetTypeStandard() {
        ArrangerIF.setArrTypeStandard();
    }

    public void arrangerSetTypeIntel() {
        ArrangerIF.setArrTypeIntel();
    }

    public void arrangerSetTypePiano() {
        ArrangerIF.setArrTypePiano();
    }

    public void arrangerSetBassInversion(JSONObject object) throws JSONException {
        // getInt also accepts a numeric string, and the value goes through unchanged.
        int value = object.getInt("value");
        ArrangerIF.setKeyBassInvSw(value);
    }

    public void arrangerSetOnlyDrums(JSONObject object) throws JSONException {
        int value = object.getInt("value");
        ArrangerIF.setKeyOnlyDrumsSw(value);
    }

    public void arrangerToggleOnlyDrums() {

        ArrangerIF.setKeyOnlyDrums();
    }

    public void arrangerSendStyleLog(JSONObject jsonObject) throws JSONException {
        // The whole request object goes to the shared QUILog instance, which builds a StyleLog
        // record from it.
        QUILog.getInstance(context).createLogFromJson(StyleLog.class, jsonObject);
    }

}
