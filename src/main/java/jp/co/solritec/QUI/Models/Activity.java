/*
 * Holds one activity row for Realm, keyed by objectId, with creation and update times, removed and
 * uploaded flags, the owning userId, a start time and an int total lesson time. Setters on an
 * object already stored in Realm must run inside a write transaction.
 */
package jp.co.solritec.QUI.Models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Realm-persisted activity: one user's lesson day.
 */
@SuppressWarnings(value="unused")
public class Activity extends RealmObject {
	/**
	 * Primary key: a createOrUpdate carrying an existing id overwrites that row instead of adding
	 * one.
	 */
	@PrimaryKey
	private String objectId;
	private Date createdAt;
	private Date updatedAt;
	/**
	 * Plain Java booleans, so removed and uploaded are false until set.
	 */
	private boolean removed;
	private boolean uploaded;
	private String userId;
	private Date startAt;
	/**
	 * No unit is fixed here; 0 until set.
	 */
	private int totalLessonTime;

	/**
	 * Realm needs a public no-argument constructor.
	 */
	public Activity() {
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

	public Date getStartAt() {
		return startAt;
	}

	public void setStartAt(Date startAt) {
		this.startAt = startAt;
	}

	public int getTotalLessonTime() {
		return totalLessonTime;
	}

	public void setTotalLessonTime(int totalLessonTime) {
		this.totalLessonTime = totalLessonTime;
	}
}
