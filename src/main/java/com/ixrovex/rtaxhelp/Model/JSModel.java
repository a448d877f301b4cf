/*
 * Holds six String values as a plain bean with one getter and setter per field; nothing is parsed,
 * checked or converted, so each value stays null until its setter runs.
 */
package com.ixrovex.rtaxhelp.Model;

public class JSModel {
    private String type;
    private String eovgid;
    private String qaaId;
    private String callbackUrl;
    private String vipId;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEovgid() {
        return eovgid;
    }

    public void setEovgid(String eovgid) {
        this.eovgid = eovgid;
    }

    public String getQaaId() {
        return qaaId;
    }

    public void setQaaId(String qaaId) {
        this.qaaId = qaaId;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public String getVipId() {
        return vipId;
    }

    public void setVipId(String vipId) {
        this.vipId = vipId;
    }

    public String getAmount() {

        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    /**
     * Declared below its accessors; amount is a String like the rest, so any numeric use must
     * parse it and handle null or non-numeric text.
     */
    private String amount;

}
