/*
 * Firmware update details from the server: the latest version string, its description and a
 * download URL, plus an update flag that setForceUpdate can set.
 */
package com.evtelio.bike.pojo;

import com.evtelio.bike.pojo_https.ApiResponse;

import java.io.Serializable;

public class FirwareInfo extends ApiResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private String latest_firmware_version;
	private String latest_firmware_description;
	private String url;

	private boolean need_update = false;

	public String getLatest_firmware_version() {
		return latest_firmware_version;
	}

	public void setLatest_firmware_version(String latest_firmware_version) {
		this.latest_firmware_version = latest_firmware_version;
	}

	public String getLatest_firmware_description() {
		return latest_firmware_description;
	}

	public void setLatest_firmware_description(
			String latest_firmware_description) {
		this.latest_firmware_description = latest_firmware_description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isForceUpdate() {
		return false;
	}

	public void setForceUpdate(boolean need_update) {
		this.need_update = need_update;
	}

}
