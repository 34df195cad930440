/*
 * Routes page calls to script objects by reflection. call searches the ArrangerScripts, DBScripts
 * and MetronomeScripts instances in that order for a public method with the requested name. It
 * counts the use in QUILog, invokes the method, and the script replies through the shared
 * callback. Errors and unknown names are only logged, so the page gets no reply then. The class
 * also hands out the contents and storage folders under the app's files dir, creating them on
 * first use.
 */
package jp.co.solritec.QUI;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import jp.co.solritec.QUI.Scripts.ArrangerScripts;
import jp.co.solritec.QUI.Scripts.DBScripts;
import jp.co.solritec.QUI.Scripts.MetronomeScripts;
import jp.co.solritec.quattro.MainActivity;

import org.json.JSONObject;

/**
 * The page's door to the scripts: QUI.call(method, json) runs the script method of that name.
 */
public class QUIScripts {
    private static final String TAG = "QUIScripts";
    private final MainActivity context;
    private final ArrangerScripts arrangerScripts;
    /**
     * Search order: the first script that declares a matching public method wins.
     */
    private final Object[] scripts;

    public QUIScripts(MainActivity context, IQUIScriptCallback callback) {
        this.context = context;
        this.arrangerScripts = new ArrangerScripts(context, callback);
        this.scripts = new Object[] {
                arrangerScripts,
                new DBScripts(context, callback),
                new MetronomeScripts(context, callback)
        };
    }

    /**
     * Invoked on a WebView bridge thread, not the UI thread.
     */
    @JavascriptInterface
    public void call(String method, String json) {
        try {
            for (Object script : scripts) {
                // getDeclaredMethods sees only methods declared in each class itself, not
                // inherited ones, and lists them in no fixed order, so two public methods with one
                // name leave it open which one runs.
                for (Method m : script.getClass().getDeclaredMethods()) {
                    if (!m.getName().equals(method) || !Modifier.isPublic(m.getModifiers())) {
                        continue;
                    }
                    // Counted before invoking, so a call that then throws is still counted.
                    QUILog.getInstance(context).countUse(method);
                    Class<?>[] types = m.getParameterTypes();
                    if (types.length == 1 && types[0] == JSONObject.class) {
                        // A null or empty json becomes "{}", so such a method always gets an
                        // object. Script methods must take either nothing or one JSONObject.
                        m.invoke(script, new JSONObject(TextUtils.isEmpty(json) ? "{}" : json));
                    } else {
                        m.invoke(script);
                    }
                    // ArrangerScripts never sets its play status, so it is set here.
                    if (method.equals("arrangerStart")) {
                        arrangerScripts.isArrangerPlaying = true;
                    } else if (method.equals("arrangerStop")) {
                        arrangerScripts.isArrangerPlaying = false;
                    }
                    return;
                }
            }
            Log.e(TAG, "unknown method: " + method);
        } catch (Exception e) {
            // Catches JSON that will not parse and any exception the script throws, which invoke
            // wraps.
            Log.e(TAG, method, e);
        }
    }

    /**
     * Both folders sit directly under getFilesDir, e.g. files/contents, and are made when missing.
     */
    public static File getContentsDir(Context context) {
        return makeDir(new File(context.getFilesDir(), "contents"));
    }

    public static File getStorageDir(Context context) {
        return makeDir(new File(context.getFilesDir(), "storage"));
    }

    private static File makeDir(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
