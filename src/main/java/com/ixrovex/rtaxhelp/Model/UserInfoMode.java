/*
 * Holds one user record as twenty-two String fields in a plain bean, each with a getter and setter
 * that read or write only that field; nothing is validated or converted, so any field not set
 * stays null.
 */
package com.ixrovex.rtaxhelp.Model;

public class UserInfoMode {
    private String customer_name; // 用戶姓名
    private String head_portrait_small; // 用戶特像小圖
    /**
     * Both update_time and create_time are kept as raw text; compare or sort them only after
     * parsing, since string order need not match time order.
     */
    private String update_time;
    /**
     * versions is a String, so comparing versions must parse it; plain string comparison puts "10"
     * before "9".
     */
    private String versions;
    private String nick_name;
    /**
     * online is text rather than a boolean, so any flag test must compare string values and treat
     * null as its own case.
     */
    private String online;
    private String phone_number;
    /**
     * customer_id, pkid, openid, appopenid, unionid and registration_id are independent fields;
     * setting one never fills or checks another.
     */
    private String customer_id;
    private String valid_status;
    /**
     * answer_price is a String, so it must be parsed before any arithmetic, with null or
     * non-numeric text handled there.
     */
    private String answer_price;
    private String customer_city;
    private String customer_grade;
    private String create_time;
    private String openid;
    private String customer_province;
    private String registration_id;
    private String appopenid;
    /**
     * customer_sex is free text too; no set of allowed values is enforced here.
     */
    private String customer_sex;
    private String unionid;
    private String customer_country;
    private String pkid;
    private String customer_type;

    /**
     * Accessor names keep the underscores, so under JavaBeans rules getCustomer_type and
     * setCustomer_type map to a property named customer_type that matches the field; renaming a
     * method changes that property name.
     */
    public String getCustomer_type() {
        return customer_type;
    }

    public void setCustomer_type(String customer_type) {
        this.customer_type = customer_type;
    }

    public String getPkid() {
        return pkid;
    }

    public void setPkid(String pkid) {
        this.pkid = pkid;
    }

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public String getCustomer_country() {
        return customer_country;
    }

    public void setCustomer_country(String customer_country) {
        this.customer_country = customer_country;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getCustomer_province() {
        return customer_province;
    }

    public void setCustomer_province(String customer_province) {
        this.customer_province = customer_province;
    }

    public String getRegistration_id() {
        return registration_id;
    }

    public void setRegistration_id(String registration_id) {
        this.registration_id = registration_id;
    }

    public String getAppopenid() {
        return appopenid;
    }

    public void setAppopenid(String appopenid) {
        this.appopenid = appopenid;
    }

    public String getCustomer_sex() {
        return customer_sex;
    }

    public void setCustomer_sex(String customer_sex) {
        this.customer_sex = customer_sex;
    }

    public String getHead_portrait_small() {
        return head_portrait_small;
    }

    public void setHead_portrait_small(String head_portrait_small) {
        this.head_portrait_small = head_portrait_small;
    }

    public String getUpdate_time() {
        return update_time;
    }

    public void setUpdate_time(String update_time) {
        this.update_time = update_time;
    }

    public String getAnswer_price() {
        return answer_price;
    }

    public void setAnswer_price(String answer_price) {
        this.answer_price = answer_price;
    }

    public String getVersions() {
        return versions;
    }

    public void setVersions(String versions) {
        this.versions = versions;
    }

    public String getNick_name() {
        return nick_name;
    }

    public void setNick_name(String nick_name) {
        this.nick_name = nick_name;
    }

    public String getOnline() {
        return online;
    }

    public void setOnline(String online) {
        this.online = online;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public String getCustomer_name() {
        return customer_name;
    }

    public void setCustomer_name(String customer_name) {
        this.customer_name = customer_name;
    }

    public String getCustomer_grade() {
        return customer_grade;
    }

    public void setCustomer_grade(String customer_grade) {
        this.customer_grade = customer_grade;
    }

    public String getCustomer_id() {
        return customer_id;
    }

    public void setCustomer_id(String customer_id) {
        this.customer_id = customer_id;
    }

    /**
     * valid_status, like customer_grade and customer_type, is stored as free text; the bean
     * imposes no set of allowed values.
     */
    public String getValid_status() {
        return valid_status;
    }

    public void setValid_status(String valid_status) {
        this.valid_status = valid_status;
    }

    public String getCustomer_city() {
        return customer_city;
    }

    public void setCustomer_city(String customer_city) {
        this.customer_city = customer_city;
    }

}
