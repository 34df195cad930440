// Stand-in for the app's door to the native arranger engine (style playback, chord detection), which isn't
// here and isn't rebuilt (see README). It only keeps each value it is given and returns it from the matching getter.
package jp.co.solritec.ArrIF;

import java.util.HashMap;
import java.util.Map;

/**
 * Queues a pending division through setVariation, setIntro (100) or setEnding (101), and makes it
 * current only on arrStart, so setIntro then arrStart makes getCurDiv return 100. getCurChordName
 * always returns an empty string, a pedal controller that was never set reads as 0, and
 * setKeyOnlyDrums flips its switch between 0 and 1.
 */
public class ArrangerIF {
    // イントロ・エンディングのディビジョン番号
    public static final int kDivIntro = 100;
    public static final int kDivEnding = 101;
    public static final int kArrTypeStandard = 0;
    public static final int kArrTypeIntel = 1;
    public static final int kArrTypePiano = 2;

    // What the engine was told and no getter hands back.
    public static String stylePath;
    public static int syncStart;
    public static int autoFillIn;
    public static int arrType = kArrTypeStandard;
    public static boolean playing;

    private static int tempo = 120;
    private static int curDiv;
    private static int nextDiv;
    private static int keyBassInvSw;
    private static int keyOnlyDrumsSw;
    private static final Map<Integer, Integer> pedalSettings = new HashMap<>();

    public static void selectStyle(String path) {
        stylePath = path;
    }

    public static void arrStart() {
        curDiv = nextDiv;
        playing = true;
    }

    public static void arrStop() {
        playing = false;
    }

    public static String getCurChordName() {
        return "";
    }

    public static int getCurTempo() {
        return tempo;
    }

    public static void setTempo(int bpm) {
        tempo = bpm;
    }

    public static int getCurDiv() {
        return curDiv;
    }

    public static int getNextDiv() {
        return nextDiv;
    }

    public static void setVariation(int variation) {
        nextDiv = variation;
    }

    public static void setIntro() {
        nextDiv = kDivIntro;
    }

    public static void setEnding() {
        nextDiv = kDivEnding;
    }

    public static void setSyncStart(int onOrOff) {
        syncStart = onOrOff;
    }

    public static void setAutoFillIn(int onOrOff) {
        autoFillIn = onOrOff;
    }

    public static int getPedalSetting(int ctrlNum) {
        Integer value = pedalSettings.get(ctrlNum);
        return value == null ? 0 : value;
    }

    public static void setPedalSetting(int ctrlNum, int value) {
        pedalSettings.put(ctrlNum, value);
    }

    public static int getKeyBassInvSw() {
        return keyBassInvSw;
    }

    public static void setKeyBassInvSw(int value) {
        keyBassInvSw = value;
    }

    public static int getKeyOnlyDrumsSw() {
        return keyOnlyDrumsSw;
    }

    public static void setKeyOnlyDrumsSw(int value) {
        keyOnlyDrumsSw = value;
    }

    public static void setKeyOnlyDrums() {
        keyOnlyDrumsSw = keyOnlyDrumsSw == 0 ? 1 : 0;
    }

    public static void setArrTypeStandard() {
        arrType = kArrTypeStandard;
    }

    public static void setArrTypeIntel() {
        arrType = kArrTypeIntel;
    }

    public static void setArrTypePiano() {
        arrType = kArrTypePiano;
    }
}
