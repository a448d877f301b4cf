/*
 * Handles JPush broadcasts by action. When a notification is opened, it checks for a stored ckey
 * and sends the user to login if there is none. Otherwise it reads the "next_url" from the nested
 * extras JSON and opens MainActivity with it. On a connection change it saves the current
 * registration ID through SessionPrefs.
 */
package com.ixrovex.rtaxhelp.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.ixrovex.rtaxhelp.AppStart.Login_Activity;
import com.ixrovex.rtaxhelp.BaseClass.SessionPrefs;
import com.ixrovex.rtaxhelp.JS.MainActivity;
import com.ixrovex.rtaxhelp.Utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.i("myreceiver","接收到了bundl=="+bundle+" action=="+intent.getAction());
		if (intent.getAction().equals(JPushInterface.ACTION_NOTIFICATION_RECEIVED)) {
			Log.i("myreceiver","接收到了通知");

			String title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
			String message = bundle.getString(JPushInterface.EXTRA_ALERT); //通知内容
			String json = bundle.getString(JPushInterface.EXTRA_EXTRA);// ；通知的额外信息
		} else if (intent.getAction().equals(JPushInterface.ACTION_NOTIFICATION_OPENED)) {
			String json = bundle.getString(JPushInterface.EXTRA_EXTRA);// ；通知的额外信息
			if (StringUtils.isNotEmpty(json)){
				try {
					// Login is checked before the payload is parsed, so a user with no ckey always
					// goes to login and the URL is ignored.
					if (SessionPrefs.getInstance().getCkey() == null){
						Intent i = new Intent(context, Login_Activity.class);
						// A receiver's context is not an Activity, so starting an activity from it
						// needs NEW_TASK.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
						return;
					}

					JSONObject jsonObject = new JSONObject(json);
					// getString throws JSONException when the key is missing; the catch below then
					// logs it and no screen opens.
					String aps = jsonObject.getString("android extras");
					if (StringUtils.isNotEmpty(aps)) {
						// The "android extras" value is itself a JSON string, so it is parsed a
						// second time to reach next_url.
						String url = new JSONObject(aps).getString("next_url");
						if (StringUtils.isNotEmpty(url)){
							Intent m = new Intent(context,MainActivity.class);
							m.putExtra("url",url);
							// CLEAR_TOP combined with NEW_TASK reuses an existing MainActivity and
							// drops the activities above it.
							m.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							context.startActivity(m);
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (intent.getAction().equals(JPushInterface.ACTION_CONNECTION_CHANGE)) {
			String registrationId = JPushInterface.getRegistrationID(context);
			// Refreshed on every connection change so the stored ID follows the current JPush
			// registration.
			SessionPrefs.getInstance().setRegistrationId(registrationId);
		}
	}
}
