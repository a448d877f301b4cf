/*
 * Stores the app's session and login data (ckey, phone, nick, openid, pkid, login type, binding
 * model) and a few app-state flags in one private SharedPreferences file. Callers reach it through
 * the lazily created singleton from getInstance(). Every setter writes through the shared cached
 * Editor and commits at once; every getter reads the shared cached preferences and falls back to
 * null, 0 or false when a key is absent.
 */
package com.ixrovex.rtaxhelp.BaseClass;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.ixrovex.rtaxhelp.Model.BinDingModel;
import com.ixrovex.rtaxhelp.Utils.StringUtils;

/**
 * 用于保存程序运行基本数据的SharedPreferences类
 * 
 */
public class SessionPrefs {

	private static SessionPrefs instance;
	private SharedPreferences.Editor editor;
	private SharedPreferences preferences;
	private static Context appContext;

	/**
	 * Refreshes appContext from BaseApplication on every call, before the instance check, so that
	 * value must be set before the first getPreferences(); the double null check with the class
	 * lock keeps concurrent first calls from creating two instances.
	 */
	public static SessionPrefs getInstance() {
		appContext = BaseApplication.appContext;
		if (instance == null) {
			synchronized (SessionPrefs.class)// 锁定类，防止线程访问
			{
				if (instance == null) {
					instance = new SessionPrefs();
				}
			}
		}
		return instance;
	}

	// 获取SharedPreferences的Editor，必要时重新创建
	public SharedPreferences.Editor getEditor() {
		// One Editor is cached and reused, so the put and the getEditor().commit() that follow in
		// each setter act on the same pending edit.
		if (editor == null || preferences == null) {
			editor = getPreferences().edit();
		}
		return editor;
	}

	public SharedPreferences getPreferences() {
		if (preferences == null) {
			// Loaded once, from the private file "TradeTax", and kept for later reads.
			return preferences = appContext.getSharedPreferences("TradeTax", Context.MODE_PRIVATE);
		} else {
			return preferences;
		}
	}
	
	public void setCkey(String key){
		getEditor().putString("ckey", key);
		// commit() writes to disk synchronously on the calling thread.
		getEditor().commit();
	}
	public String getCkey(){
		return getPreferences().getString("ckey", null);
 	}
	public void setPhone (String phone){
		getEditor().putString("phone",phone);
		getEditor().commit();
	}
	public String getPhone (){
		return getPreferences().getString("phone", null);
	}

	public void setNick (String name){
		getEditor().putString("nick", name);
		getEditor().commit();
	}
	public String getNick (){
		return getPreferences().getString("nick", null);
	}

	public void setOpenid(String openid){
		getEditor().putString("openid", openid);
		getEditor().commit();
	}
	public String getOpenid (){
		return getPreferences().getString("openid", null);
	}

	public void setHeader(String header){
		getEditor().putString("header", header);
		getEditor().commit();
	}

	public void setRegistrationId(String id){
		getEditor().putString("RegistrationID", id);
		getEditor().commit();
	}
	public String getRegistrationId(){
		return getPreferences().getString("RegistrationID", null);
	}

	public  boolean isGuide(){
		return getPreferences().getBoolean("Guide",false);
	}
	public void setGuide(boolean bool){
		getEditor().putBoolean("Guide", bool);
		getEditor().commit();
	}

	public void setPkid(String id) {
		getEditor().putString("pkid", id);
		getEditor().commit();
	}

	public String getPkid(){
		return getPreferences().getString("pkid",null);
	}

	public void setLoginType(int type){
		getEditor().putInt("LoginType", type);
		getEditor().commit();
	}
	public int getLoginType(){
		return getPreferences().getInt("LoginType", 0);
	}

	/**
	 * The model is kept as a fastjson string; passing null stores null under the key.
	 */
	public void setBinDing(BinDingModel model){
		if (model != null){
			getEditor().putString("binDing", JSON.toJSONString(model));
		}else {
			getEditor().putString("binDing", null);
		}
		getEditor().commit();
	}

	public BinDingModel getBinDing(){
		String json = getPreferences().getString("binDing", null);
		// An absent or empty value returns null rather than being handed to the JSON parser.
		if (StringUtils.isEmpty(json))
			return null;
		return JSON.parseObject(json,BinDingModel.class);
	}

	public void setVersionCode(int code){
		getEditor().putInt("versionCode", code);
		getEditor().commit();
	}

	public int getVersionCode(){
		return getPreferences().getInt("versionCode",0);
	}

	public void setFirstInstall(boolean b){
		getEditor().putBoolean("firstInstall",b);
		getEditor().commit();
	}

	public boolean isFirstInstall(){
		return getPreferences().getBoolean("firstInstall",false);
	}

	/**
	 * Resets only the login-related keys; Guide, RegistrationID, versionCode and firstInstall keep
	 * their values. Each setter commits on its own, so this performs eight separate writes.
	 */
	public void clear(){
		setCkey(null);
		setPkid(null);
		setPhone(null);
		setBinDing(null);
		setHeader(null);
		setOpenid(null);
		setNick(null);
		setLoginType(0);
	}
}
