/*
 * Turns log text into Realm rows through one shared instance. Each save wraps its text as {"data":
 * ...}, adds the device fields and a fresh id, and writes the row in one transaction. Use counts
 * build up in memory through countUse and become a single log when saveUseCountLog runs, which
 * then starts counting from zero. Realm.init must have run first, as MainActivity.onCreate does.
 */
package jp.co.solritec.QUI;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import io.realm.Realm;
import io.realm.RealmObject;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.solritec.QUI.Models.StatusLog;
import jp.co.solritec.QUI.Models.UseCountLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the app's logs (action, status, style and use-count logs) in Realm.
 */
public class QUILog {
    /**
     * Made once, on the first getInstance call; any context passed to later calls is ignored.
     */
    private static QUILog instance;
    private final Context context;
    // 送信待ちの使用回数
    private final Map<String, Integer> useCounts = new LinkedHashMap<>();

    private QUILog(Context context) {
        // Keeps the application context so the singleton never holds on to an Activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized QUILog getInstance(Context context) {
        if (instance == null) {
            instance = new QUILog(context);
        }
        return instance;
    }

    /**
     * Adds the device fields and a new objectId to the caller's keys and stores them as one log.
     */
    public void createLogFromJson(Class<? extends RealmObject> clazz, JSONObject json) {
        try {
            // A new upper-case random UUID, so createOrUpdate adds a row here instead of replacing
            // one.
            json.put("objectId", UUID.randomUUID().toString().toUpperCase());
            json.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            json.put("deviceName", Build.MODEL);
            json.put("os", "Android");
            json.put("osVersion", Build.VERSION.RELEASE);
            // Epoch milliseconds; Realm reads the number into the loggedAt Date.
            json.put("loggedAt", new Date().getTime());
        } catch (JSONException e) {
            e.printStackTrace();
            // If a put fails, nothing is stored.
            return;
        }
        // These puts change the caller's JSONObject in place; clazz decides which Realm table the
        // row lands in.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.createOrUpdateObjectFromJson(clazz, json);
        realm.commitTransaction();
    }

    public void saveStatusLog(String status) {
        createLogFromJson(StatusLog.class, dataJson(status));
    }

    /**
     * Example: countUse("a"), countUse("a"), countUse("b") leaves {a=2, b=1}. This method is
     * synchronized with the block in saveUseCountLog, so no count slips in between the snapshot
     * and the clear.
     */
    public synchronized void countUse(String name) {
        Integer count = useCounts.get(name);
        useCounts.put(name, count == null ? 1 : count + 1);
    }

    // 溜まった使用回数を1件のログにして、カウントをやり直す
    public void saveUseCountLog() {
        String data;
        synchronized (this) {
            // With nothing counted, no empty log is written.
            if (useCounts.isEmpty()) {
                return;
            }
            // Takes the snapshot and clears the counts under the lock; the Realm write below runs
            // outside the lock so counting is not held up.
            data = new JSONObject(useCounts).toString();
            useCounts.clear();
        }
        createLogFromJson(UseCountLog.class, dataJson(data));
    }

    private static JSONObject dataJson(String data) {
        JSONObject json = new JSONObject();
        try {
            json.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
