package com.evtelio.bike.pojo;

/**
 * Reply of software/update: the newest app version (dotted, like "1.2.3"), where to download it,
 * what changed, and whether the update is required.
 */
public class AppInfo {

    private String version;
    private String download_url;
    private String update_info;
    private boolean force_update;

    public String getVersion() {
        return version;
    }

    public String getDownload_url() {
        return download_url;
    }

    public String getUpdate_info() {
        return update_info;
    }

    public boolean isForceUpdate() {
        return force_update;
    }
}
