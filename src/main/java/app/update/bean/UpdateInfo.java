/*
 * What UpdateActivity shows and acts on: the app's name and the update message, where to send the
 * player (apkUrl, webUrl), the address the APK is downloaded from (downloadTarget), and optional
 * tips shown while it downloads, formatted with the app name. Serializable so that it travels as
 * an Intent extra.
 */
package app.update.bean;

import java.io.Serializable;

public class UpdateInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String appName;
    private String message;
    private String apkUrl;
    private String webUrl;
    private String downloadTarget;
    private String downloadTips;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public String getDownloadTarget() {
        return downloadTarget;
    }

    public void setDownloadTarget(String downloadTarget) {
        this.downloadTarget = downloadTarget;
    }

    public String getDownloadTips() {
        return downloadTips;
    }

    public void setDownloadTips(String downloadTips) {
        this.downloadTips = downloadTips;
    }
}
