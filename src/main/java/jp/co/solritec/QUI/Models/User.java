/*
 * Realm-persisted user account: identity and login data, display settings, sync flags and
 * timestamps, each kept as a plain field with a getter and setter. No method validates or derives
 * anything, so every rule about these values lives in the code that sets them.
 */
package jp.co.solritec.QUI.Models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

@SuppressWarnings(value="unused")
public class User extends RealmObject {
	/**
	 * Realm primary key: it must be unique among stored users and set by the caller, since nothing
	 * here assigns it.
	 */
	@PrimaryKey
	private String objectId;
	private Date createdAt;
	private Date updatedAt;
	/**
	 * On a new object these flags default to false, as do the booleans and ints below. Only their
	 * setters change them.
	 */
	private boolean removed;
	private boolean uploaded;

	/**
	 * Realm stores each field under its own name, so renaming this or any other field changes the
	 * stored schema. The accessors for this field are isGuest() and setGuest().
	 */
	private boolean isGuest;
	private String email;
	private String password;
	private String handleName;
	private boolean saveDataToServer;
	/**
	 * calendarType and developmentMode are bare ints with no range check, so any value set is
	 * stored as given.
	 */
	private int calendarType;
	private int developmentMode;
	private Date lastLoginedAt;
	private Date lastLessonedAt;
	private String locale;
	private String information;
	private String icon;

	/**
	 * Realm needs this public no-argument constructor to create instances when it reads stored
	 * users.
	 */
	public User() {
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


	public boolean isGuest() {
		return isGuest;
	}

	public void setGuest(boolean guest) {
		isGuest = guest;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getHandleName() {
		return handleName;
	}

	public void setHandleName(String handleName) {
		this.handleName = handleName;
	}

	public boolean isSaveDataToServer() {
		return saveDataToServer;
	}

	public void setSaveDataToServer(boolean saveDataToServer) {
		this.saveDataToServer = saveDataToServer;
	}

	public int getCalendarType() {
		return calendarType;
	}

	public void setCalendarType(int calendarType) {
		this.calendarType = calendarType;
	}

	public int getDevelopmentMode() {
		return developmentMode;
	}

	public void setDevelopmentMode(int developmentMode) {
		this.developmentMode = developmentMode;
	}

	public Date getLastLoginedAt() {
		return lastLoginedAt;
	}

	public void setLastLoginedAt(Date lastLoginedAt) {
		this.lastLoginedAt = lastLoginedAt;
	}

	public Date getLastLessonedAt() {
		return lastLessonedAt;
	}

	public void setLastLessonedAt(Date lastLessonedAt) {
		this.lastLessonedAt = lastLessonedAt;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getInformation() {
		return information;
	}

	public void setInformation(String information) {
		this.information = information;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
}
