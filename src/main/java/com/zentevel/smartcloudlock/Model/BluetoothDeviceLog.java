/*
 * Holds the data for one lock log entry. Only time, content and title have getters, and the list
 * adapter shows exactly these three; log type, uuid and key type can only be set.
 */
package com.zentevel.smartcloudlock.Model;

public class BluetoothDeviceLog {

    private int logType;
    /**
     * Time is a String that the adapter shows exactly as given.
     */
    private String time;
    private String uuid;
    private String content;
    private int keyType;
    private String title;

    public void setLogType(int logType) {
        this.logType = logType;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setKeyType(int keyType) {
        this.keyType = keyType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
