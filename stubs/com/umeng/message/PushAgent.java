// Stand-in for Umeng's push SDK, which is not rebuilt here: the served versions lack
// addExclusiveAlias and removeAlias. It holds one alias per type on this device and answers at once.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class PushAgent {
	public static final String TAG = PushAgent.class.getSimpleName();

	private static PushAgent sInstance = null;

	private Map<String, String> mAliases = new HashMap<String, String>();

	public static synchronized PushAgent getInstance(Context context) {
		if (sInstance == null)
			sInstance = new PushAgent();
		return sInstance;
	}

	public void onAppStart() {
		Log.d(TAG, "push started");
	}

	// An exclusive alias replaces the one held for its type.
	public synchronized void addExclusiveAlias(String alias, String type, UTrack.ICallBack callBack) {
		mAliases.put(type, alias);
		callBack.onMessage(true, "alias " + alias + " of " + type);
	}

	public synchronized void removeAlias(String alias, String type, UTrack.ICallBack callBack) {
		boolean held = alias.equals(mAliases.get(type));
		if (held)
			mAliases.remove(type);
		callBack.onMessage(held, "alias " + alias + " of " + type);
	}
}
