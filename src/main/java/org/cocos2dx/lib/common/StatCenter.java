package org.cocos2dx.lib.common;

import java.util.HashMap;
import java.util.Map;

// Task states polled by the game: "RUNNING", "SUCCESS" or "FAIL". The game polls from its own
// thread while results arrive on the UI thread, so every access is synchronized.
public class StatCenter {
	public static final String TAG = StatCenter.class.getSimpleName();

	private static final String RUNNING = "RUNNING";
	private static final String SUCCESS = "SUCCESS";
	private static final String FAIL = "FAIL";

	private static StatCenter sInstance = new StatCenter();

	private Map<String, String> mStats = new HashMap<String, String>();
	private int mLastTaskNum = 0;

	public static StatCenter getInstance() {
		return sInstance;
	}

	public synchronized String genTaskId(String prefix) {
		mLastTaskNum++;
		return prefix + mLastTaskNum;
	}

	public synchronized void addRunning(String taskId) {
		mStats.put(taskId, RUNNING);
	}

	public synchronized void addFail(String taskId) {
		mStats.put(taskId, FAIL);
	}

	// Only a recorded task changes; an unknown id is left alone.
	public synchronized void setSuccess(String taskId) {
		if (mStats.containsKey(taskId))
			mStats.put(taskId, SUCCESS);
	}

	public synchronized void setFail(String taskId) {
		if (mStats.containsKey(taskId))
			mStats.put(taskId, FAIL);
	}

	// null for an unknown id. With remove, a finished task is dropped once read; a running one stays.
	public synchronized String getStat(String taskId, boolean remove) {
		String stat = mStats.get(taskId);
		if (remove && stat != null && !RUNNING.equals(stat))
			mStats.remove(taskId);
		return stat;
	}
}
