/*
 * Bean holding the phone number bound to an account together with its WeChat name and openid;
 * SessionPrefs stores and returns it as the account's binding, and every field is null until it is
 * set.
 */
package com.ixrovex.rtaxhelp.Model;

/**
 * 绑定的手机号与微信信息
 */
public class BinDingModel {
    private String bindingphone;
    private String wxname;
    private String wxopenid;

    public String getBindingphone() {
        return bindingphone;
    }

    public void setBindingphone(String bindingphone) {
        this.bindingphone = bindingphone;
    }

    public String getWxname() {
        return wxname;
    }

    public void setWxname(String wxname) {
        this.wxname = wxname;
    }

    public String getWxopenid() {
        return wxopenid;
    }

    public void setWxopenid(String wxopenid) {
        this.wxopenid = wxopenid;
    }
}
