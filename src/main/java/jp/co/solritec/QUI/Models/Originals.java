/*
 * Holds one original song row of a user for Realm: objectId key, creation and update times,
 * removed and uploaded flags, userId and a title. Changing a stored row needs a Realm write
 * transaction.
 */
package jp.co.solritec.QUI.Models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Realm-persisted original song of a user.
 */
@SuppressWarnings(value="unused")
public class Originals extends RealmObject {
	/**
	 * Primary key; writing an existing id overwrites that row.
	 */
	@PrimaryKey
	private String objectId;
	private Date createdAt;
	private Date updatedAt;
	private boolean removed;
	private boolean uploaded;
	private String userId;
	/**
	 * Null until set; nothing here requires a value.
	 */
	private String title;

	/**
	 * Public no-argument constructor, needed by Realm.
	 */
	public Originals() {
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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
