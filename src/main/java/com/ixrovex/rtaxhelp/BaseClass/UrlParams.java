/*
 * Builds the request query suffix from the stored ckey plus a fixed android source tag.
 */
package com.ixrovex.rtaxhelp.BaseClass;

/**
 * 网络请求参数的统一定义
 * 
 */
public class UrlParams {



	public static boolean enabled = false;
	public static int count = 0;
	public static final String buildQuery() {

		return "&ckey=" + SessionPrefs.getInstance().getCkey() + "&source=android";
	}

}
