/*
 * Reports whether the device has any network in the CONNECTED state, by scanning every network the
 * connectivity service lists.
 */
package com.veldelor.common;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class JudgeNetworkIsAvailable {

	/** 
	 * 手机网络状态的判断
	 * @param ac
	 * @return 是否有已连接的网络
	 */
	public static boolean isNetworkAvailable(Activity ac){
		boolean flag = false;
		ConnectivityManager cm = (ConnectivityManager) ac.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] info = cm.getAllNetworkInfo();
			// A missing service, a null list or an empty list all yield false.
			if (info != null && info.length > 0) {
				for (int i = 0; i < info.length; i++) {
					System.out.println(i + "===状态===" + info[i].getState());
					System.out.println(i + "===类型===" + info[i].getTypeName());
					//判断当前的网络是否时可以用的状态
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						flag = true;
						return flag;
					}
				}
			}
		}

		return flag;
	}
}
