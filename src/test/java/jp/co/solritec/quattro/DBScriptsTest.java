/*
 * Exercises the app's db* script methods end to end through the base class's call and response
 * helpers, checking the JSON each one answers with rather than the stored models. Each test writes
 * its own rows and reads them back through the matching dbRequest* method. The checks cover
 * ordering, skipping of removed rows, upserts by objectId, and what the cleanup and backup methods
 * leave behind. The item, items and activityOn helpers pull the single item, the items array or an
 * activity's objectId out of a reply, so most tests chain writes and reads of the same user or row
 * ids.
 */
package jp.co.solritec.quattro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import jp.co.solritec.QUI.QUIScripts;

public class DBScriptsTest extends AppTestBase {
    /**
     * One day in milliseconds (86,400,000), used to shift instants by whole days; DAY / 2 after a
     * midnight is noon of that day.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    /**
     * Unwraps the single object a reply carries under item; getJSONObject throws when item is
     * null, so replies expected to be {item: null} are checked through call instead.
     */
    private JSONObject item(String method, String json) throws Exception {
        return response(method, json).getJSONObject("item");
    }

    /**
     * Unwraps the items array of list replies; an empty result still comes back as an array, as
     * the {items: []} reply in the paging test shows.
     */
    private JSONArray items(String method, String json) throws Exception {
        return response(method, json).getJSONArray("items");
    }

    @Test
    public void createThenUpdateKeepsObjectIdAndCreatedAt() throws Exception {
        // No objectId is sent, so the app assigns one; it must be upper-case, isGuest and uploaded
        // default to false, and the request's taskId is not stored on the row.
        JSONObject created = item("dbCreateOrUpdateUser", "{\"taskId\":\"t1\",\"handleName\":\"A\"}");
        assertEquals(created.getString("objectId").toUpperCase(), created.getString("objectId"));
        assertFalse(created.getBoolean("isGuest"));
        assertFalse(created.getBoolean("uploaded"));
        assertFalse(created.has("taskId"));

        // Sending the same objectId makes this an update: createdAt must survive while handleName
        // changes, and the user count stays at one instead of growing to two.
        JSONObject updated = item("dbCreateOrUpdateUser", "{\"taskId\":\"t2\",\"handleName\":\"B\",\"objectId\":\""
                + created.getString("objectId") + "\"}");
        assertEquals(created.getString("createdAt"), updated.getString("createdAt"));
        assertEquals("B", updated.getString("handleName"));
        assertEquals(1, items("dbRequestUsers", "{}").length());

        // the data outlives a restart of the app
        startApp();
        assertEquals("B", items("dbRequestUsers", "{}").getJSONObject(0).getString("handleName"));
    }

    @Test
    public void activityOnTodayIsCreatedOnceADay() throws Exception {
        // 10:00 local time on a fixed day, built in the default time zone, so the day boundaries
        // checked below are local ones.
        long tenOClock = new GregorianCalendar(2026, Calendar.MARCH, 10, 10, 0).getTimeInMillis();
        // The first request for that day creates a fresh activity with no lesson time yet.
        JSONObject first = item("dbRequestActivityOnToday", "{\"userId\":\"u1\",\"startAt\":" + tenOClock + "}");
        assertEquals(0, first.getInt("totalLessonTime"));
        // One second later on the same day finds the same row, while the same time a day later
        // gets a new objectId, so the lookup goes by day rather than by exact instant.
        assertEquals(first.getString("objectId"), activityOn("u1", tenOClock + 1000));
        assertNotEquals(first.getString("objectId"), activityOn("u1", tenOClock + DAY));

        // a stored start of exactly midnight takes the requested instant
        long midnight = new GregorianCalendar(2026, Calendar.MARCH, 5).getTimeInMillis();
        // A row stored at exactly midnight of a different day from the activities above, so only
        // this row can match the request that follows.
        JSONObject stored = item("dbCreateOrUpdateActivity", "{\"taskId\":\"t\",\"userId\":\"u1\",\"startAt\":"
                + midnight + "}");
        // midnight + DAY / 2 is noon of the stored row's day, so the lookup must land on that row
        // while carrying a different instant.
        String request = "{\"userId\":\"u1\",\"startAt\":" + (midnight + DAY / 2) + "}";
        JSONObject found = item("dbRequestActivityOnToday", request);
        assertEquals(stored.getString("objectId"), found.getString("objectId"));
        assertNotEquals(stored.getString("startAt"), found.getString("startAt"));
    }

    @Test
    public void activityInfoIsPagedNewestFirst() throws Exception {
        // Rows are created out of createdAt order (1000, 3000, 2000), so newest first is ids[1],
        // ids[2], ids[0].
        String[] ids = new String[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = item("dbCreateOrUpdateActivityInfo", "{\"taskId\":\"t\",\"createdAt\":" + new long[] {1000, 3000, 2000}[i] + "}")
                    .getString("objectId");
        }
        // A removed row with the newest createdAt (4000) must stay out of every page; if it were
        // counted, offset 1 would start one row earlier.
        call("dbCreateOrUpdateActivityInfo", "{\"taskId\":\"t\",\"removed\":true,\"createdAt\":4000}");
        // With the removed row skipped and newest first, offset 1 with limit 2 skips ids[1] (3000)
        // and returns ids[2] (2000), then ids[0] (1000).
        JSONArray page = items("dbRequestActivityInfo", "{\"limit\":2,\"offset\":1}");
        assertEquals(2, page.length());
        assertEquals(ids[2], page.getJSONObject(0).getString("objectId"));
        assertEquals(ids[0], page.getJSONObject(1).getString("objectId"));
        // Offset 2 leaves one row even with limit 5; offset 3 runs past the end, which still
        // answers with an empty items array tagged with the request's taskId.
        assertEquals(1, items("dbRequestActivityInfo", "{\"limit\":5,\"offset\":2}").length());
        assertEquals("quiCallback('dbRequestActivityInfo', 'p', {items: []})",
                call("dbRequestActivityInfo", "{\"taskId\":\"p\",\"limit\":2,\"offset\":3}"));
    }

    @Test
    public void listsAreSortedAndSkipRemovedRows() throws Exception {
        // Titles go in out of order and one is removed, so u1's list must hold only b and a with a
        // first, and u2's row c is filtered out by userId.
        call("dbCreateOrUpdateOriginals", "{\"taskId\":\"t\",\"userId\":\"u1\",\"title\":\"b\"}");
        call("dbCreateOrUpdateOriginals", "{\"taskId\":\"t\",\"userId\":\"u1\",\"title\":\"a\"}");
        call("dbCreateOrUpdateOriginals", "{\"taskId\":\"t\",\"userId\":\"u1\",\"title\":\"0\",\"removed\":true}");
        call("dbCreateOrUpdateOriginals", "{\"taskId\":\"t\",\"userId\":\"u2\",\"title\":\"c\"}");
        JSONArray originals = items("dbRequestOriginals", "{\"userId\":\"u1\"}");
        assertEquals(2, originals.length());
        assertEquals("a", originals.getJSONObject(0).getString("title"));

        // u1's MyList rows must come back with type 1 ahead of type 2, although type 2 was written
        // first.
        call("dbCreateOrUpdateMyList", "{\"taskId\":\"t\",\"userId\":\"u1\",\"type\":2}");
        call("dbCreateOrUpdateMyList", "{\"taskId\":\"t\",\"userId\":\"u1\",\"type\":1}");
        assertEquals(1, items("dbRequestMyList", "{\"userId\":\"u1\"}").getJSONObject(0).getInt("type"));

        // The guest, created last, must come first and the member with a login time second; the
        // position of the user with no lastLoginedAt is checked only in that it is neither of
        // those two.
        call("dbCreateOrUpdateUser", "{\"taskId\":\"t\",\"handleName\":\"member\",\"lastLoginedAt\":5000}");
        call("dbCreateOrUpdateUser", "{\"taskId\":\"t\",\"handleName\":\"never\"}");
        call("dbCreateOrUpdateUser", "{\"taskId\":\"t\",\"handleName\":\"guest\",\"isGuest\":true}");
        JSONArray users = items("dbRequestUsers", "{}");
        assertEquals("guest", users.getJSONObject(0).getString("handleName"));
        assertEquals("member", users.getJSONObject(1).getString("handleName"));
    }

    @Test
    public void oneWeekMasterStatusIsFoundBySongOrStartedOnDayOne() throws Exception {
        // Asking for a song with no status yet starts one on day 1 for that song, with data
        // holding the string {}.
        JSONObject started = item("dbRequestOneWeekMasterStatusBySongId", "{\"taskId\":\"t\",\"userId\":\"u1\",\"songId\":\"s1\"}");
        assertEquals(1, started.getInt("currentDay"));
        assertEquals("{}", started.getString("data"));
        assertEquals("s1", started.getString("songId"));
        // The currentDay set by objectId must be what the next lookup by song returns, and u1 must
        // still have a single status afterwards.
        call("dbCreateOrUpdateOneWeekMasterStatus", "{\"taskId\":\"t\",\"objectId\":\"" + started.getString("objectId") + "\",\"currentDay\":3}");
        JSONObject found = item("dbRequestOneWeekMasterStatusBySongId", "{\"taskId\":\"t\",\"userId\":\"u1\",\"songId\":\"s1\"}");
        assertEquals(3, found.getInt("currentDay"));
        assertEquals(1, items("dbRequestOneWeekMasterStatuses", "{\"userId\":\"u1\"}").length());
    }

    @Test
    public void restoreMarksRowsUploadedAndUnknownTableStillAnswers() throws Exception {
        // The rows are a JSON array held inside the items string, so their quotes are escaped
        // twice: once for the Java literal and once for the outer JSON.
        String rows = "[{\\\"objectId\\\":\\\"m1\\\",\\\"userId\\\":\\\"u1\\\",\\\"type\\\":3}]";
        // dbRestore replies with a null response under the request's taskId.
        assertEquals("quiCallback('dbRestore', 'r', null)", call("dbRestore", "{\"taskId\":\"r\",\"table\":\"MyList\",\"items\":\"" + rows + "\"}"));
        JSONObject restored = items("dbRequestMyList", "{\"userId\":\"u1\"}").getJSONObject(0);
        assertEquals(3, restored.getInt("type"));
        // Restored rows count as already uploaded, unlike the user row created in the first test,
        // which starts with uploaded false.
        assertTrue(restored.getBoolean("uploaded"));

        // An unknown table name still gets the same null reply instead of failing, and MyList
        // stays writable afterwards: one more row brings u1's list to 2.
        assertEquals("quiCallback('dbRestore', 'r', null)", call("dbRestore", "{\"taskId\":\"r\",\"table\":\"NoSuchTable\",\"items\":\"" + rows + "\"}"));
        call("dbCreateOrUpdateMyList", "{\"taskId\":\"t\",\"userId\":\"u1\",\"type\":1}");
        assertEquals(2, items("dbRequestMyList", "{\"userId\":\"u1\"}").length());
    }

    @Test
    public void myListAndLogsAreDeleted() throws Exception {
        String id = item("dbCreateOrUpdateMyList", "{\"taskId\":\"t\",\"userId\":\"u1\",\"type\":1}").getString("objectId");
        call("dbDeleteMyList", "{\"objectId\":\"" + id + "\"}");
        assertEquals(0, items("dbRequestMyList", "{\"userId\":\"u1\"}").length());
        // a second delete still answers, and leaves no write transaction open
        assertEquals("quiCallback('dbDeleteMyList', null, null)", call("dbDeleteMyList", "{\"objectId\":\"" + id + "\"}"));
        // This write could not start if the second delete had left a write transaction open, since
        // transactions don't nest.
        call("dbCreateOrUpdateMyList", "{\"taskId\":\"t\",\"userId\":\"u1\",\"type\":1}");
        assertEquals(1, items("dbRequestMyList", "{\"userId\":\"u1\"}").length());

        call("dbCreateActionLog", "{\"data\":\"a\"}");
        call("dbCreateActionLog", "{\"data\":\"b\"}");
        // The logs are captured before any delete so their objectIds can be used below.
        JSONArray logs = response("dbRequestAllLogs", "{}").getJSONArray("ActionLog");
        // An empty objectIds string deletes nothing, so both logs remain.
        call("dbDeleteLogs", "{\"table\":\"ActionLog\",\"objectIds\":\"\"}");
        assertEquals(2, response("dbRequestAllLogs", "{}").getJSONArray("ActionLog").length());
        // objectIds is a comma-separated list; the unknown id x is passed over and only the first
        // log is deleted.
        call("dbDeleteLogs", "{\"table\":\"ActionLog\",\"objectIds\":\"" + logs.getJSONObject(0).getString("objectId") + ",x\"}");
        JSONArray left = response("dbRequestAllLogs", "{}").getJSONArray("ActionLog");
        assertEquals(1, left.length());
        assertEquals(logs.getJSONObject(1).getString("objectId"), left.getJSONObject(0).getString("objectId"));
    }

    @Test
    public void oldGuestDataIsDeleted() throws Exception {
        // With nothing to clean up yet, dbDeleteOldData still answers with a null response.
        assertEquals("quiCallback('dbDeleteOldData', null, null)", call("dbDeleteOldData", "{}"));
        String guest = item("dbCreateOrUpdateUser", "{\"taskId\":\"t\",\"isGuest\":true}").getString("objectId");
        // One instant 40 days ago and one 10 days ago; the results below show the cutoff for this
        // guest's data lies between them.
        long old = System.currentTimeMillis() - 40 * DAY;
        long recent = System.currentTimeMillis() - 10 * DAY;
        File storage = QUIScripts.getStorageDir(activity);
        // OLD is old and auto-recorded, NEW is recent, KEPT is old but not auto-recorded, and SENT
        // is like KEPT but is restored below, which marks it uploaded.
        String[] songs = {
                "{\"objectId\":\"OLD\",\"startAt\":" + old + ",\"isAutoRecorded\":true}",
                "{\"objectId\":\"NEW\",\"startAt\":" + recent + ",\"isAutoRecorded\":true}",
                "{\"objectId\":\"KEPT\",\"startAt\":" + old + ",\"isAutoRecorded\":false}",
                "{\"objectId\":\"SENT\",\"startAt\":" + old + ",\"isAutoRecorded\":false}"};
        for (String song : songs) {
            JSONObject json = new JSONObject(song).put("userId", guest).put("taskId", "t");
            call("dbCreateOrUpdateRecordedSong", json.toString());
            // Each song gets an empty .mid file in the storage folder, dated to its startAt, so
            // file deletion can be checked alongside the rows.
            File mid = new File(storage, json.getString("objectId") + ".mid");
            assertTrue(mid.createNewFile());
            mid.setLastModified(json.getLong("startAt"));
        }
        // Restoring SENT by objectId marks it uploaded, as dbRestore does in the restore test.
        call("dbRestore", "{\"table\":\"RecordedSong\",\"items\":\"[{\\\"objectId\\\":\\\"SENT\\\"}]\"}");
        // Creates the guest's activity on each of those two days and keeps its id for comparison
        // after the cleanup.
        String oldActivity = activityOn(guest, old);
        String recentActivity = activityOn(guest, recent);

        // Expected: OLD loses file and row; NEW and KEPT keep their files; SENT loses its file but
        // keeps its row; the old activity is gone, so asking again yields a new id, while the
        // recent one survives.
        call("dbDeleteOldData", "{}");
        assertFalse(new File(storage, "OLD.mid").exists());
        assertTrue(new File(storage, "NEW.mid").exists());
        assertTrue(new File(storage, "KEPT.mid").exists());
        assertFalse(new File(storage, "SENT.mid").exists());
        assertEquals("quiCallback('dbRequestRecordedSongByObjectId', null, {item: null})",
                call("dbRequestRecordedSongByObjectId", "{\"objectId\":\"OLD\"}"));
        assertEquals("NEW", item("dbRequestRecordedSongByObjectId", "{\"objectId\":\"NEW\"}").getString("objectId"));
        assertEquals("SENT", item("dbRequestRecordedSongByObjectId", "{\"objectId\":\"SENT\"}").getString("objectId"));
        assertNotEquals(oldActivity, activityOn(guest, old));
        assertEquals(recentActivity, activityOn(guest, recent));
    }

    /**
     * Finds or creates the user's activity for the day of startAt and returns its objectId, so two
     * calls for the same day return the same id.
     */
    private String activityOn(String userId, long startAt) throws Exception {
        return item("dbRequestActivityOnToday", "{\"userId\":\"" + userId + "\",\"startAt\":" + startAt + "}").getString("objectId");
    }

    @Test
    public void backupSendsPendingRowsAndKeepsRowsEditedAfterTheSnapshot() throws Exception {
        // A member with saveDataToServer set, with activities today and two days ago, plus one
        // activity under another user id that must stay out of the backup.
        String member = item("dbCreateOrUpdateUser", "{\"taskId\":\"t\",\"saveDataToServer\":true}").getString("objectId");
        String a = activityOn(member, System.currentTimeMillis());
        String b = activityOn(member, System.currentTimeMillis() - 2 * DAY);
        activityOn("someone", System.currentTimeMillis());
        // The backup holds only the member's user row and its two activities.
        JSONObject backup = response("dbRequestBackupData", "{}");
        assertEquals(1, backup.getJSONArray("user").length());
        assertEquals(2, backup.getJSONArray("activity").length());

        // The snapshot is taken before b is edited, and the sleep makes b's edit time strictly
        // later than it in milliseconds.
        long snapshot = System.currentTimeMillis();
        Thread.sleep(5);
        call("dbCreateOrUpdateActivity", "{\"taskId\":\"t\",\"objectId\":\"" + b + "\",\"totalLessonTime\":10}");
        // Reporting both ids as backed up at the snapshot clears a, but b stays pending because it
        // changed after the snapshot.
        call("dbBackupCompleted", "{\"timestamp\":" + snapshot + ",\"table\":\"Activity\",\"objectIds\":\"" + a + "," + b + "\"}");
        JSONArray pending = response("dbRequestBackupData", "{}").getJSONArray("activity");
        assertEquals(1, pending.length());
        assertEquals(b, pending.getJSONObject(0).getString("objectId"));
    }
}
