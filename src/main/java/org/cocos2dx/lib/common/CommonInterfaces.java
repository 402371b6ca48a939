package org.cocos2dx.lib.common;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class CommonInterfaces {
	public static final String TAG = CommonInterfaces.class.getSimpleName();

	static Activity sActivity = null;

	public static void init(Activity activity) {
		sActivity = activity;
	}

	// The application's meta-data value for key, or defValue when there is none.
	public static String getMetaData(String key, String defValue) {
		try {
			ApplicationInfo info = sActivity.getPackageManager().getApplicationInfo(
					sActivity.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.get(key) != null)
				return info.metaData.get(key).toString();
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "read meta-data " + key + " fail", e);
		}
		return defValue;
	}

	// Polled by the game with the task id that a share returned.
	public static String getStat(String taskId) {
		return StatCenter.getInstance().getStat(taskId, true);
	}
}
