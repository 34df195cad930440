/*
 * Hosts the page: onCreate starts Realm, builds a WebView with JavaScript on, exposes the scripts
 * under the name QUI and loads the bundled index page. Replies are turned into JavaScript calls
 * and run on the UI thread.
 */
package jp.co.solritec.quattro;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import io.realm.Realm;

import jp.co.solritec.ConfirmDialog;
import jp.co.solritec.QUI.IQUIScriptCallback;
import jp.co.solritec.QUI.QUIScripts;

/**
 * Shows the page in a WebView and joins it to the scripts: the page calls QUI.call(method, json),
 * and each reply comes back as quiCallback(method, taskId, response).
 */
public class MainActivity extends FragmentActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any Realm use, including the QUILog writes that bridge calls trigger.
        Realm.init(this);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);

        QUIScripts quiScripts = new QUIScripts(this, new IQUIScriptCallback() {
            @Override
            public void onScriptCallback(String method, String taskId, String response) {
                // Example: method arrangerRequestTempo, taskId null and response 90 give
                // quiCallback('arrangerRequestTempo', null, 90). The response is inserted as it
                // is, so a null response prints as null.
                final String js = String.format("quiCallback('%s', %s, %s)",
                        method, taskId == null ? "null" : "'" + taskId + "'", response);
                // Replies can come from bridge threads, and the WebView is only touched on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript(js, null);
                    }
                });
            }
        });
        // Registered before loadUrl so the page can see QUI as soon as it loads.
        webView.addJavascriptInterface(quiScripts, "QUI");
        webView.loadUrl("file:///android_asset/qui/index.html");
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back shows the dialog instead of finishing the activity.
        new ConfirmDialog().show(getSupportFragmentManager(), "confirm");
    }
}
