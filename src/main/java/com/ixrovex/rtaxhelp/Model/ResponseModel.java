/*
 * Common envelope of server replies. BaseActivity.HttpCallback builds one from every reply, reads
 * suc to decide between success and failure, and shows msg as a toast on failure. A reply without
 * a suc key therefore counts as a failure, because the boolean defaults to false.
 */
package com.ixrovex.rtaxhelp.Model;

/**
 * 服务端返回的统一结构：suc、msg、data（JSON文本或pkid）、ckey
 */
public class ResponseModel {
    private boolean suc;
    private String msg;
    private String data;
    private String ckey;

    public boolean isSuc() {
        return suc;
    }

    public void setSuc(boolean suc) {
        this.suc = suc;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getCkey() {
        return ckey;
    }

    public void setCkey(String ckey) {
        this.ckey = ckey;
    }

    @Override
    public String toString() {
        return "ResponseModel{" +
                "suc=" + suc +
                ", msg='" + msg + '\'' +
                ", data='" + data + '\'' +
                ", ckey='" + ckey + '\'' +
                '}';
    }
}
