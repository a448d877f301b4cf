/*
 * Bean for the server's latest-release record: a type, an integer version, the update text, the
 * update URL and the update type, each read and written through its own getter and setter. The
 * private fields can only be reached through these accessors, whose names keep the snake_case
 * spelling. When a value was never set, version is 0 and the strings are null.
 */
package com.ixrovex.rtaxhelp.Model;

/**
 * 服务端最新版本信息
 */
public class NewVersionModel {
    private String type;
    private int version;
    private String update_content;
    private String update_url;
    private String update_type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getUpdate_content() {
        return update_content;
    }

    public void setUpdate_content(String update_content) {
        this.update_content = update_content;
    }

    public String getUpdate_url() {
        return update_url;
    }

    public void setUpdate_url(String update_url) {
        this.update_url = update_url;
    }

    public String getUpdate_type() {
        return update_type;
    }

    public void setUpdate_type(String update_type) {
        this.update_type = update_type;
    }
}
