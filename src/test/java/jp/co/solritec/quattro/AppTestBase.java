/*
 * Base for the bridge tests: it builds MainActivity with Robolectric, finds its WebView, and turns
 * each script call into the quiCallback text it produced, or into the response object inside it.
 */
package jp.co.solritec.quattro;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.solritec.QUI.QUIScripts;

/** Starts MainActivity and calls its scripts the way the page does, through the "QUI" bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MainActivity activity;
    protected WebView webView;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The WebView is the only child of the content frame, where setContentView placed it.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls the script; returns the quiCallback line it sent, or null when it sent none. */
    protected String call(String method, String json) {
        // Clears the last evaluated script, so an empty string afterwards means the call sent no
        // reply. The test runs on the UI thread, where runOnUiThread runs its action at once, so
        // the reply is already recorded when call returns.
        webView.evaluateJavascript("", null);
        ((QUIScripts) shadowOf(webView).getJavascriptInterface("QUI")).call(method, json);
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        return js.isEmpty() ? null : js;
    }

    /** The response of a quiCallback line, read as an object (its keys may be unquoted). */
    protected JSONObject response(String method, String json) throws JSONException {
        String js = call(method, json);
        // Cuts from the first { to the last ). For example, quiCallback('arrangerRequestDivision',
        // null, {current: 2, next: 2}) yields {current: 2, next: 2}. This works only for replies
        // whose response is an object.
        return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf(')')));
    }
}
