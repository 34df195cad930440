/*
 * Checks the activity as the base class starts it: the WebView carries the QUI bridge and loads
 * the bundled page, the back key asks before quitting and logs a stop, and bridge replies come
 * back as quiCallback calls. Robolectric's main looper is idled after each UI action so that
 * posted work, such as showing the dialog, runs before the assertions.
 */
package jp.co.solritec.quattro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.solritec.QUI.QUIScripts;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startRegistersBridgeAndLoadsPage() throws Exception {
        assertTrue(shadowOf(webView).getJavascriptInterface("QUI") instanceof QUIScripts);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/qui/index.html", shadowOf(webView).getLastLoadedUrl());
        // The \A delimiter makes Scanner return the whole asset as one token; the page must define
        // quiCallback with this signature, since every bridge reply is a call to it.
        try (InputStream page = activity.getAssets().open("qui/index.html")) {
            assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("function quiCallback(method, taskId, response)"));
        }
    }

    @Test
    public void backAsksBeforeQuittingAndOkLogsStop() throws Exception {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to quit " + activity.getString(R.string.app_name) + "?",
                shadowOf(dialog).getMessage().toString());
        // Choosing the negative button must leave the activity running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The positive path must also record a StatusLog entry with data stop and os Android.
        JSONObject stop = response("dbRequestAllLogs", "{}").getJSONArray("StatusLog").getJSONObject(0);
        assertEquals("stop", stop.getString("data"));
        assertEquals("Android", stop.getString("os"));
    }

    @Test
    public void arrangerValuesPassAsTheyAreAndDbRepliesAreWrapped() {
        // With no JSON there is no taskId, so null is passed; arranger* values appear as they are
        // (here an empty quoted string), while db* replies are wrapped in an object or are null.
        assertEquals("quiCallback('arrangerRequestCode', null, '')", call("arrangerRequestCode", null));
        assertEquals("quiCallback('dbRequestUsers', 't1', {items: []})", call("dbRequestUsers", "{\"taskId\":\"t1\"}"));
        assertEquals("quiCallback('dbDeleteLogs', null, null)", call("dbDeleteLogs", "{\"table\":\"ActionLog\",\"objectIds\":\"\"}"));
    }

    @Test
    public void actionLogAndUseCountsAppearInAllLogs() throws Exception {
        call("dbRequestAllLogs", "{}"); // saves the counts still pending from earlier calls
        // An unknown method returns null, and it is absent from the counts asserted below.
        assertNull(call("noSuchMethod", "{}"));
        call("dbCreateActionLog", "{\"data\":\"tap\",\"taskId\":\"t2\"}");
        call("arrangerStop", null);
        call("arrangerStop", null);
        JSONObject logs = response("dbRequestAllLogs", "{}");

        JSONObject action = logs.getJSONArray("ActionLog").getJSONObject(0);
        assertEquals("tap", action.getString("data"));
        assertEquals(action.getString("objectId").toUpperCase(), action.getString("objectId"));
        JSONArray useCounts = logs.getJSONArray("UseCountLog");
        assertEquals(2, useCounts.length());
        // Compared as a whole string, so key order matters too; the key set shows that unknown
        // methods are not counted.
        assertEquals("{\"dbCreateActionLog\":1,\"arrangerStop\":2,\"dbRequestAllLogs\":1}",
                useCounts.getJSONObject(1).getString("data"));
    }
}
