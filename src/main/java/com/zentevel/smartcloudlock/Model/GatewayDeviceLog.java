/*
 * Holds one gateway log entry: command, time, uuid, content, title, body and an icon type code.
 * The class has setters only, so values set here cannot be read back through it.
 */
package com.zentevel.smartcloudlock.Model;

public class GatewayDeviceLog {

    private String cmd;
    private String time;
    private String uuid;
    private String content;
    private String title;
    private String body;
    private int iconType;

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setIconType(int iconType) {
        this.iconType = iconType;
    }
}
