/*
 * Holds one action log row for Realm. Its device fields are named like the keys
 * QUILog.createLogFromJson adds (objectId, deviceId, deviceName, os, osVersion, loggedAt), so that
 * method can fill all of them from the JSON, with the caller supplying data.
 */
package jp.co.solritec.QUI.Models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Realm-persisted action log.
 */
@SuppressWarnings(value="unused")
public class ActionLog extends RealmObject {
	/**
	 * Primary key: createOrUpdate replaces the row holding the same id, so a fresh UUID adds a new
	 * row.
	 */
	@PrimaryKey
	private String objectId;
	private String data;
	private String deviceId;
	private String deviceName;
	private String os;
	private String osVersion;
	/**
	 * Read from the epoch milliseconds that createLogFromJson puts under loggedAt.
	 */
	private Date loggedAt;

	/**
	 * Realm needs a public no-argument constructor to build objects.
	 */
	public ActionLog() {
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public Date getLoggedAt() {
		return loggedAt;
	}

	public void setLoggedAt(Date loggedAt) {
		this.loggedAt = loggedAt;
	}
}
