/*
 * Serves database requests that arrive as JSON objects, reading and writing Realm models on the
 * default Realm. Each result goes back through scriptCallback with the method name and either the
 * popped taskId or the original request. Every create-or-update request goes through
 * createOrUpdateObjectFromJson, which stamps objectId, createdAt and updatedAt and clears uploaded
 * before the write. Backup is a two-step exchange: dbRequestBackupData gathers records whose
 * uploaded flag is false, and dbBackupCompleted later sets the flag only on listed records no
 * newer than the snapshot timestamp. dbRestore writes server data back with uploaded already true.
 * Responses are text fragments such as "item: {...}" or "items: [...]", built from Gson output of
 * detached copies.
 */
package jp.co.solritec.QUI.Scripts;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import jp.co.solritec.QUI.IQUIScriptCallback;
import jp.co.solritec.QUI.Models.ActionLog;
import jp.co.solritec.QUI.Models.Activity;
import jp.co.solritec.QUI.Models.ActivityInfo;
import jp.co.solritec.QUI.Models.DownloadLog;
import jp.co.solritec.QUI.Models.MyList;
import jp.co.solritec.QUI.Models.OneWeekMasterStatus;
import jp.co.solritec.QUI.Models.Originals;
import jp.co.solritec.QUI.Models.RecordedSong;
import jp.co.solritec.QUI.Models.StatusLog;
import jp.co.solritec.QUI.Models.StyleLog;
import jp.co.solritec.QUI.Models.UseCountLog;
import jp.co.solritec.QUI.Models.User;
import jp.co.solritec.QUI.QUILog;
import jp.co.solritec.QUI.QUIScripts;
import jp.co.solritec.quattro.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBScripts extends ScriptsBase {
    /**
     * Shared by every response and only ever given detached copies from copyFromRealm, never the
     * managed objects themselves.
     */
    private Gson gson = new GsonBuilder().create();
    /**
     * Used only to reach QUILog and the storage directory for recorded song files.
     */
    private final MainActivity context;

    public DBScripts(MainActivity context, IQUIScriptCallback callback) {
        super(callback);
        this.context = context;
    }

    /**
     * popTaskId strips taskId from json before the write, so the callback is keyed by taskId while
     * the stored object gets the remaining keys. The response echoes the stored object, including
     * any generated objectId and timestamps. The other dbCreateOrUpdate methods for single models
     * follow the same flow.
     */
    public void dbCreateOrUpdateActivity(JSONObject json) throws JSONException {
        String taskId = popTaskId(json);
        Realm realm = Realm.getDefaultInstance();

        Activity activity = createOrUpdateObjectFromJson(Activity.class, json);
        // The managed object returned by the write is copied out of Realm before Gson reads it.
        String response = String.format("item: %s", gson.toJson(realm.copyFromRealm(activity)));
        scriptCallback(getMethodName(), taskId, response);
    }

    public void dbCreateOrUpdateActivityInfo(JSONObject json) throws JSONException {
        String taskId = popTaskId(json);
        Realm realm = Realm.getDefaultInstance();

        ActivityInfo activityInfo = createOrUpdateObjectFromJson(ActivityInfo.class, json);
        String response = String.format("item: %s", gson.toJson(realm.copyFromRealm(activityInfo)));
        scriptCallback(getMethodName(), taskId, response);
    }

    public void dbCreateOrUpdateMyList(JSONObject json) throws JSONException {
        String taskId = popTaskId(json);
        Realm realm = Realm.getDefaultInstance();

        MyList myList = createOrUpdateObjectFromJson(MyList.class, json);
        String response = String.format("item: %s", gson.toJson(realm.copyFromRealm(myList)));
        scriptCallback(getMethodName(), taskId, response);
    }

    public void dbCreateOrUpdateOneWeekMasterStatus(JSONObject json) throws JSONException {
        String taskId = popTaskId(json);
        Realm realm = Realm.getDefaultInstance();

        OneWeekMasterStatus oneWeekMasterStatus = createOrUpdateObjectFromJson(OneWeekMasterStatus.class, json);
        String response = String.format("item: %s", gson.toJson(realm.copyFromRealm(oneWeekMasterStatus)));
        scriptCallback(getMethodName(), taskId, response);
    }

    public void dbCreateOrUpdateOriginals(JSONObject json) throws JSONException {
        String taskId = popTaskId(json);
        Realm realm = Realm.getDefaultInstance();

        Originals originals = createOrUpdateObjectFromJson(Originals.class, json);
        String response = String.format("item: %s", gson.toJson(realm.copyFromRealm(originals)));
        scriptCallback(getMethodName(), taskId, response);
    }

    public void dbCreateOrUpdateRecordedSong(JSONObject json) throws JSONException {
        String taskId = popTaskId(json);
        Realm realm = Realm.getDefaultInstance();

        RecordedSong recordedSong = createOrUpdateObjectFromJson(RecordedSong.class, json);
        String response = String.format("item: %s", gson.toJson(realm.copyFromRealm(recordedSong)));
        scriptCallback(getMethodName(), taskId, response);
    }

    /**
     * locale is overwritten with the device default on every save. isGuest defaults to false only
     * when the key is absent, so an explicit true from the caller is kept.
     */
    public void dbCreateOrUpdateUser(JSONObject json) throws JSONException {
        String taskId = popTaskId(json);

        json.put("locale", Locale.getDefault().toString());
        if (!json.has("isGuest")) {
            json.put("isGuest", false);
        }
        Realm realm = Realm.getDefaultInstance();

        User user = createOrUpdateObjectFromJson(User.class, json);
        String response = String.format("item: %s", gson.toJson(realm.copyFromRealm(user)));
        scriptCallback(getMethodName(), taskId, response);
    }

    /**
     * Action logs are written through QUILog instead of createOrUpdateObjectFromJson, so they get
     * no stamping here and no callback is sent.
     */
    public void dbCreateActionLog(JSONObject json) throws JSONException {
        QUILog quiLog = QUILog.getInstance(this.context);
        quiLog.createLogFromJson(ActionLog.class, json);
    }

    /**
     * Mutates the caller's json. A given objectId and createdAt are kept, so updating an existing
     * record keeps its identity and creation time. updatedAt is always set to now and uploaded is
     * always reset to false, so any write queues the record for the next backup. For example,
     * {"userId":"u1"} gets a new upper-case UUID as objectId, with createdAt equal to updatedAt.
     * The returned object is managed and live.
     */
    private <E extends RealmObject> E createOrUpdateObjectFromJson(Class<E> clazz, JSONObject json) throws JSONException {
        if (!json.has("objectId")) {
            json.put("objectId", UUID.randomUUID().toString().toUpperCase());
        }
        if (!json.has("createdAt")) {
            json.put("createdAt", new Date().getTime());
        }
        json.put("updatedAt", new Date().getTime());
        json.put("uploaded", false);

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        E object = realm.createOrUpdateObjectFromJson(clazz, json);
        realm.commitTransaction();
        return object;
    }

    /**
     * Returns the non-removed Activity for the user on the calendar day of startAt, in the device
     * time zone, or creates one with totalLessonTime 0. The callback gets the whole request json,
     * because taskId is not popped here.
     */
    public void dbRequestActivityOnToday(JSONObject json) throws JSONException {
        String userId = json.getString("userId");

        Date today = new Date();
        today.setTime(json.getLong("startAt"));

        Calendar c = Calendar.getInstance();
        c.setTime(today);
        // Truncating to midnight gives the start of the day: any instant on day D becomes D
        // 00:00:00.000.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date dateStart = c.getTime();
        // Moving to the next day's midnight and then setting SECOND to -1 makes the lenient
        // Calendar roll back to D 23:59:59.000, which is the inclusive upper bound for between.
        c.set(Calendar.DATE, c.get(Calendar.DATE) + 1);
        c.set(Calendar.SECOND, -1);
        Date dateEnd = c.getTime();

        Realm realm = Realm.getDefaultInstance();

        Activity activity = realm.where(Activity.class)
                .equalTo("userId", userId)
                .between("startAt", dateStart, dateEnd)
                .equalTo("removed", false)
                .findFirst();

        if (activity == null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId", userId);
            jsonObject.put("startAt", today.getTime());
            jsonObject.put("totalLessonTime", 0);
            activity = createOrUpdateObjectFromJson(Activity.class, jsonObject);
        }
        else {
            // The formatter uses the default time zone, as the Calendar does. A stored startAt of
            // exactly local midnight formats as "000000000", is taken as having no time of day,
            // and is replaced with the requested instant.
            SimpleDateFormat formatter = new SimpleDateFormat("HHmmssSSS", Locale.US);
            String time = formatter.format(activity.getStartAt());
            if (time.equals("000000000")) {
                realm.beginTransaction();
                activity.setStartAt(today);
                realm.commitTransaction();
            }
        }

        String response = String.format("item: %s", gson.toJson(realm.copyFromRealm(activity)));
        scriptCallback(getMethodName(), json, response);
    }

    /**
     * Pages through all non-removed ActivityInfo records, newest createdAt first, without
     * filtering by user. With 25 records, offset 20 and limit 10 give subList(20, min(25, 30)) = 5
     * items, and offset 25 or more gives "items: []".
     */
    public void dbRequestActivityInfo(JSONObject json) throws JSONException {
        int limit = json.getInt("limit");
        int offset = json.getInt("offset");

        Realm realm = Realm.getDefaultInstance();
        RealmResults<ActivityInfo> activityInfos = realm.where(ActivityInfo.class)
                .equalTo("removed", false)
                .findAll()
                .sort("createdAt", Sort.DESCENDING);

        if (activityInfos.size() <= offset) {
            String response = "items: []";
            scriptCallback(getMethodName(), json, response);
            return;
        }

        List<ActivityInfo> activityInfoPage = activityInfos.subList(offset, Math.min(activityInfos.size(), limit + offset));
        String response = String.format("items: %s", gson.toJson(realm.copyFromRealm(activityInfoPage)));
        scriptCallback(getMethodName(), json, response);
    }

    /**
     * Returns the user's non-removed originals, sorted by title in ascending order.
     */
    public void dbRequestOriginals(JSONObject json) throws JSONException {
        String userId = json.getString("userId");

        Realm realm = Realm.getDefaultInstance();
        RealmResults<Originals> originals = realm.where(Originals.class)
                .equalTo("userId", userId)
                .equalTo("removed", false)
                .findAll()
                .sort("title", Sort.ASCENDING);

        String response = String.format("items: %s", gson.toJson(realm.copyFromRealm(originals)));
        scriptCallback(getMethodName(), json, response);
    }

    public void dbRequestRecordedSongByObjectId(JSONObject json) throws JSONException {
        String objectId = json.getString("objectId");

        Realm realm = Realm.getDefaultInstance();
        RecordedSong recordedSong = realm.where(RecordedSong.class)
                .equalTo("objectId", objectId)
                .equalTo("removed", false)
                .findFirst();

        // An unknown or removed recording is answered with item null.
        String response = String.format("item: %s", gson.toJson(recordedSong == null ? null : realm.copyFromRealm(recordedSong)));
        scriptCallback(getMethodName(), json, response);
    }

    /**
     * Returns the user's non-removed lists, sorted by type in ascending order.
     */
    public void dbRequestMyList(JSONObject json) throws JSONException {
        String userId = json.getString("userId");

        Realm realm = Realm.getDefaultInstance();
        RealmResults<MyList> myLists = realm.where(MyList.class)
                .equalTo("userId", userId)
                .equalTo("removed", false)
                .findAll()
                .sort("type", Sort.ASCENDING);

        String response = String.format("items: %s", gson.toJson(realm.copyFromRealm(myLists)));
        scriptCallback(getMethodName(), json, response);
    }

    /**
     * No sort is applied, so records come back in Realm's result order.
     */
    public void dbRequestOneWeekMasterStatuses(JSONObject json) throws JSONException {
        String userId = json.getString("userId");

        Realm realm = Realm.getDefaultInstance();
        RealmResults<OneWeekMasterStatus> oneWeekMasterStatuses = realm.where(OneWeekMasterStatus.class)
                .equalTo("userId", userId)
                .equalTo("removed", false)
                .findAll();

        String response = String.format("items: %s", gson.toJson(realm.copyFromRealm(oneWeekMasterStatuses)));
        scriptCallback(getMethodName(), json, response);
    }

    /**
     * Unlike the other request methods, this one pops taskId and replies by taskId. When the user
     * has no status for the song, the request json itself becomes the new record, so userId,
     * songId and any other keys it carries are stored along with the defaults.
     */
    public void dbRequestOneWeekMasterStatusBySongId(JSONObject json) throws JSONException {
        String taskId = popTaskId(json);

        Realm realm = Realm.getDefaultInstance();
        OneWeekMasterStatus oneWeekMasterStatus = realm.where(OneWeekMasterStatus.class)
                .equalTo("userId", json.getString("userId"))
                .equalTo("songId", json.getString("songId"))
                .equalTo("removed", false)
                .findFirst();

        if (oneWeekMasterStatus == null) {
            json.put("currentDay", 1);
            // data is stored as the string "{}", not as a nested object.
            json.put("data", "{}");
            json.put("isCompleted", false);
            oneWeekMasterStatus = createOrUpdateObjectFromJson(OneWeekMasterStatus.class, json);
        }

        String response = String.format("item: %s", gson.toJson(realm.copyFromRealm(oneWeekMasterStatus)));
        scriptCallback(getMethodName(), taskId, response);
    }

    /**
     * A descending sort on isGuest puts guest users first, and within each group the most recent
     * lastLoginedAt comes first.
     */
    public void dbRequestUsers(JSONObject json) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<User> users = realm.where(User.class)
                .equalTo("removed", false)
                .findAll()
                .sort("isGuest", Sort.DESCENDING, "lastLoginedAt", Sort.DESCENDING);

        String response = String.format("items: %s", gson.toJson(realm.copyFromRealm(users)));
        scriptCallback(getMethodName(), json, response);
    }

    public void dbRequestAllLogs(JSONObject json) {
        QUILog quiLog = QUILog.getInstance(this.context);
        // Saving the use count first makes sure the current count is part of the UseCountLog
        // results read below.
        quiLog.saveUseCountLog();

        Realm realm = Realm.getDefaultInstance();
        // All five log tables are returned unfiltered.
        RealmResults<ActionLog> actionLogs = realm.where(ActionLog.class).findAll();
        RealmResults<DownloadLog> downloadLogs = realm.where(DownloadLog.class).findAll();
        RealmResults<StatusLog> statusLogs = realm.where(StatusLog.class).findAll();
        RealmResults<StyleLog> styleLogs = realm.where(StyleLog.class).findAll();
        RealmResults<UseCountLog> useCountLogs = realm.where(UseCountLog.class).findAll();

        String response = String.format("ActionLog: %s, DownloadLog: %s, StatusLog: %s, StyleLog: %s, UseCountLog: %s",
                gson.toJson(realm.copyFromRealm(actionLogs)),
                gson.toJson(realm.copyFromRealm(downloadLogs)),
                gson.toJson(realm.copyFromRealm(statusLogs)),
                gson.toJson(realm.copyFromRealm(styleLogs)),
                gson.toJson(realm.copyFromRealm(useCountLogs)));
        scriptCallback(getMethodName(), json, response);
    }

    /**
     * items arrives as a JSON array encoded in a string. Each restored item is written with
     * uploaded set to true, so data that came from the server is not offered again by
     * dbRequestBackupData. Each item gets its own transaction.
     */
    public void dbRestore(JSONObject json) throws JSONException {
        String table = json.getString("table");

        JSONArray items = new JSONArray(json.getString("items"));
        if (items.length() > 0) {
            try {
                Realm realm = Realm.getDefaultInstance();
                Class<? extends RealmObject> clazz = getModelClass(table);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    item.put("uploaded", true);
                    realm.beginTransaction();
                    // table must be a simple class name in the Models package. An unknown name
                    // fails before any transaction begins and only prints a stack trace, and the
                    // callback is still sent.
                    realm.createOrUpdateObjectFromJson(clazz, item);
                    realm.commitTransaction();
                }
            }
            catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        scriptCallback(getMethodName(), json, null);
    }

    /**
     * This is a hard delete from Realm, not a removed flag, so the list also disappears from
     * backup queries.
     */
    public void dbDeleteMyList(JSONObject json) throws JSONException {
        String objectId = json.getString("objectId");

        Realm realm = Realm.getDefaultInstance();
        MyList myList = realm.where(MyList.class)
                .equalTo("objectId", objectId)
                .findFirst();
        realm.beginTransaction();
        // A list already gone, for example after a second delete, has nothing left to delete.
        if (myList != null) {
            myList.deleteFromRealm();
        }
        realm.commitTransaction();

        scriptCallback(getMethodName(), json, null);
    }

    /**
     * The cutoff is 30 days before now. For the guest user, old auto-recorded songs and old
     * activities are deleted. Then .mid files in the storage directory whose modification time is
     * older than the cutoff are deleted, but only when their RecordedSong has been uploaded. Files
     * with no matching record are kept.
     */
    public void dbDeleteOldData(JSONObject json) {
        Realm realm = Realm.getDefaultInstance();
        User user = realm.where(User.class)
                .equalTo("isGuest", true)
                .findFirst();

        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -30);
        Date oldDate = c.getTime();

        // With no guest user there is no guest data, and only the file cleanup below runs.
        if (user != null) {
            RealmResults<RecordedSong> recordedSongs = realm.where(RecordedSong.class)
                    .equalTo("userId", user.getObjectId())
                    .lessThan("startAt", oldDate)
                    .equalTo("isAutoRecorded", true)
                    .findAll();

            for (RecordedSong recordedSong : recordedSongs) {
                String path = String.format(
                        "%s/%s.mid",
                        QUIScripts.getStorageDir(this.context).getAbsolutePath(),
                        recordedSong.getObjectId());
                File file = new File(path);
                // A record is deleted only when its file is already missing or was just deleted,
                // so no record is removed while its .mid file is left behind.
                if (!file.exists() || file.delete()) {
                    realm.beginTransaction();
                    recordedSong.deleteFromRealm();
                    realm.commitTransaction();
                }
            }

            RealmResults<Activity> activities = realm.where(Activity.class)
                    .equalTo("userId", user.getObjectId())
                    .lessThan("startAt", oldDate)
                    .findAll();
            // All old guest activities are removed in a single transaction, whether or not they
            // were uploaded.
            realm.beginTransaction();
            activities.deleteAllFromRealm();
            realm.commitTransaction();
        }

        File[] files = QUIScripts.getStorageDir(this.context).listFiles();
        for (File file : files) {
            String name = file.getName();
            if (name.endsWith(".mid") && file.lastModified() < oldDate.getTime()) {
                // The objectId is the part of the name before the first dot, so "ABC.mid" gives
                // "ABC".
                String[] nameParts = name.split("\\.");
                String objectId = nameParts[0];
                RecordedSong recordedSong = realm.where(RecordedSong.class)
                        .equalTo("objectId", objectId)
                        .findFirst();
                if (recordedSong != null && recordedSong.isUploaded()) {
                    file.delete();
                }
            }
        }

        scriptCallback(getMethodName(), json, null);
    }

    /**
     * objectIds is a comma-separated list. "".split(",") yields one empty element, which the check
     * below treats as "nothing to delete". Matching records are hard-deleted, each in its own
     * transaction. An unknown table only prints a stack trace, and the callback is still sent.
     */
    public void dbDeleteLogs(JSONObject json) throws JSONException {
        String table = json.getString("table");
        String[] objectIds = json.getString("objectIds").split(",");
        if (objectIds.length == 0 || (objectIds.length == 1 && TextUtils.isEmpty(objectIds[0]))) {
            scriptCallback(getMethodName(), json, null);
            return;
        }

        try {
            Realm realm = Realm.getDefaultInstance();
            RealmResults<?> objects = realm.where(getModelClass(table))
                    .in("objectId", objectIds)
                    .findAll();

            for (Object object : objects) {
                realm.beginTransaction();
                ((RealmObject) object).deleteFromRealm();
                realm.commitTransaction();
            }
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        scriptCallback(getMethodName(), json, null);
    }

    /**
     * The User results include every non-guest user not yet uploaded, whatever their
     * saveDataToServer setting. Every other table is limited to users with saveDataToServer set to
     * true. With two such users, activeUserIds is ["__DUMMY__", id1, id2].
     */
    public void dbRequestBackupData(JSONObject json) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<User> activeUsers = realm.where(User.class)
                .equalTo("isGuest", false)
                .equalTo("saveDataToServer", true)
                .findAll();
        String[] activeUserIds = new String[activeUsers.size() + 1]; // in句が空にならないようダミーを入れておく
        activeUserIds[0] = "__DUMMY__";
        int i = 1;
        for (User activeUser : activeUsers) {
            activeUserIds[i] = activeUser.getObjectId();
            i++;
        }

        RealmResults<User> users = realm.where(User.class)
                .equalTo("isGuest", false)
                .equalTo("uploaded", false)
                .findAll();

        RealmResults<Activity> activities = realm.where(Activity.class)
                .in("userId", activeUserIds)
                .equalTo("uploaded", false)
                .findAll();

        RealmResults<RecordedSong> recordedSongs = realm.where(RecordedSong.class)
                .in("userId", activeUserIds)
                .equalTo("uploaded", false)
                .findAll();

        RealmResults<ActivityInfo> activityInfos = realm.where(ActivityInfo.class)
                .in("userId", activeUserIds)
                .equalTo("uploaded", false)
                .findAll();

        RealmResults<MyList> myLists = realm.where(MyList.class)
                .in("userId", activeUserIds)
                .equalTo("uploaded", false)
                .findAll();

        RealmResults<OneWeekMasterStatus> oneWeekMasterStatuses = realm.where(OneWeekMasterStatus.class)
                .in("userId", activeUserIds)
                .equalTo("uploaded", false)
                .findAll();

        RealmResults<Originals> originals = realm.where(Originals.class)
                .in("userId", activeUserIds)
                .equalTo("uploaded", false)
                .findAll();

        String response = String.format("user: %s, activity: %s, recordedSong: %s, activityInfo: %s, myList: %s, oneWeekMasterStatus: %s, originals: %s",
                gson.toJson(realm.copyFromRealm(users)),
                gson.toJson(realm.copyFromRealm(activities)),
                gson.toJson(realm.copyFromRealm(recordedSongs)),
                gson.toJson(realm.copyFromRealm(activityInfos)),
                gson.toJson(realm.copyFromRealm(myLists)),
                gson.toJson(realm.copyFromRealm(oneWeekMasterStatuses)),
                gson.toJson(realm.copyFromRealm(originals)));
        scriptCallback(getMethodName(), json, response);
    }

    /**
     * timestamp should be the time the backup snapshot was taken, and table a simple class name in
     * the Models package. An unknown table only prints a stack trace, and the callback is still
     * sent.
     */
    public void dbBackupCompleted(JSONObject json) throws JSONException {
        Date timestamp = new Date(json.getLong("timestamp"));
        String table = json.getString("table");
        String[] objectIds = json.getString("objectIds").split(",");
        try {
            backupCompleted(getModelClass(table), objectIds, timestamp);
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        scriptCallback(getMethodName(), json, null);
    }

    /**
     * Marks as uploaded only those listed records that are still pending and whose updatedAt is no
     * later than timestamp. A record edited after the snapshot keeps its newer updatedAt and stays
     * pending: a snapshot at T with an edit at T+5 gives T+5 > T, so the record is skipped. All
     * updates share one transaction. Classes not named in the chain below are left unchanged.
     */
    private void backupCompleted(Class<? extends RealmObject> clazz, String[] objectIds, Date timestamp) {
        if (objectIds.length == 0 || (objectIds.length == 1 && TextUtils.isEmpty(objectIds[0]))) {
            return;
        }

        Realm realm = Realm.getDefaultInstance();
        RealmResults<?> objects = realm.where(clazz)
                .in("objectId", objectIds)
                .equalTo("uploaded", false)
                .lessThanOrEqualTo("updatedAt", timestamp)
                .findAll();

        realm.beginTransaction();
        for (Object object : objects) {
            if (object instanceof Activity) {
                ((Activity) object).setUploaded(true);
            } else if (object instanceof RecordedSong) {
                ((RecordedSong) object).setUploaded(true);
            } else if (object instanceof User) {
                ((User) object).setUploaded(true);
            } else if (object instanceof ActivityInfo) {
                ((ActivityInfo) object).setUploaded(true);
            } else if (object instanceof MyList) {
                ((MyList) object).setUploaded(true);
            } else if(object instanceof OneWeekMasterStatus) {
                ((OneWeekMasterStatus) object).setUploaded(true);
            } else if(object instanceof Originals) {
                ((Originals) object).setUploaded(true);
            }
        }
        realm.commitTransaction();
    }

    /**
     * Throws JSONException when taskId is absent. Otherwise it removes the key from the caller's
     * json and returns its value.
     */
    private String popTaskId(JSONObject json) throws JSONException {
        String taskId = json.getString("taskId");
        json.remove("taskId");
        return taskId;
    }

    /**
     * table is appended to the Models package name, so "Activity" resolves to
     * jp.co.solritec.QUI.Models.Activity. The cast to a RealmObject class is unchecked.
     */
    private Class<? extends RealmObject> getModelClass(String table) throws ClassNotFoundException {
        return (Class<? extends RealmObject>) Class.forName("jp.co.solritec.QUI.Models." + table);
    }
}
