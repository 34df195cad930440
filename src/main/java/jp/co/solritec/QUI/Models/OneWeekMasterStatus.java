/*
 * Holds one user's progress record for one song in Realm: objectId key, creation and update times,
 * removed and uploaded flags, userId, songId, the current day, a free data string and a completion
 * flag. Changes to a stored record must happen inside a Realm write transaction.
 */
package jp.co.solritec.QUI.Models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Realm-persisted one-week master progress of a user on a song.
 */
@SuppressWarnings(value="unused")
public class OneWeekMasterStatus extends RealmObject {
	/**
	 * Primary key; a createOrUpdate with this id replaces the record.
	 */
	@PrimaryKey
	private String objectId;
	private Date createdAt;
	private Date updatedAt;
	private boolean removed;
	private boolean uploaded;
	private String userId;
	private String songId;
	/**
	 * Plain int, 0 until set; no range is enforced here.
	 */
	private int currentDay;
	/**
	 * Opaque text; nothing here reads its format.
	 */
	private String data;
	/**
	 * Realm maps JSON and queries by field name, so the key is isCompleted, not completed, even
	 * though the accessors are isCompleted() and setCompleted().
	 */
	private boolean isCompleted;

	public OneWeekMasterStatus() {
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}

	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	public boolean isUploaded() {
		return uploaded;
	}

	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSongId() {
		return songId;
	}

	public void setSongId(String songId) {
		this.songId = songId;
	}

	public int getCurrentDay() {
		return currentDay;
	}

	public void setCurrentDay(int currentDay) {
		this.currentDay = currentDay;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public boolean isCompleted() {
		return isCompleted;
	}

	public void setCompleted(boolean completed) {
		isCompleted = completed;
	}
}
