/*
 * Sends web pages and images to WeChat through its SDK, using the app id taken from the WX_APP_ID
 * meta-data. When it is built with a task id, each send records that task as RUNNING in StatCenter
 * and names it the last share task. WXEntryActivity later marks that task SUCCESS or FAIL from
 * WeChat's answer. A send that the SDK refuses marks the task FAIL at once.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.lib.common.CommonInterfaces;
import org.cocos2dx.lib.common.StatCenter;

public class ShareManager {
	public static final String TAG = ShareManager.class.getSimpleName();

	/**
	 * Side in pixels of the square thumbnail that shareImage makes when it is given none.
	 */
	private static final int THUMB_SIZE = 120;

	// WXEntryActivity reports WeChat's answer against the last share task.
	static String sLastShareTask = null;

	private IWXAPI mApi;
	private String mTaskId;

	/**
	 * Without a task id nothing is recorded in StatCenter, and the last share task is left
	 * unchanged.
	 */
	public ShareManager(Activity activity) {
		this(activity, null);
	}

	// With a task id the share is recorded in StatCenter so the game can poll it.
	public ShareManager(Activity activity, String taskId) {
		mTaskId = taskId;
		// An absent WX_APP_ID gives an empty app id.
		String appId = CommonInterfaces.getMetaData("WX_APP_ID", "");
		mApi = WXAPIFactory.createWXAPI(activity, appId, true);
		mApi.registerApp(appId);
	}

	public static String getLastShareTask() {
		return sLastShareTask;
	}

	// position: 1 = Weixin chat, 2 = circle
	public void shareWeb(int position, String link, String title, String desc, Bitmap thumb) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = link;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = desc;
		msg.setThumbImage(thumb);
		send(position, "webpage", msg);
	}

	// A null thumb is made from the image itself.
	public void shareImage(int position, Bitmap img, Bitmap thumb) {
		WXMediaMessage msg = new WXMediaMessage(new WXImageObject(img));
		// Scaled to 120x120 whatever the shape, so a 300x200 image gets a square thumbnail.
		if (thumb == null)
			thumb = Bitmap.createScaledBitmap(img, THUMB_SIZE, THUMB_SIZE, true);
		msg.setThumbImage(thumb);
		send(position, "img", msg);
	}

	private void send(int position, String type, WXMediaMessage msg) {
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// For example "img" followed by the current milliseconds, so two sends of the same type
		// differ by their time.
		req.transaction = type + System.currentTimeMillis();
		req.message = msg;
		// Only 2 selects the timeline; any other value, such as 0 or 3, goes to a chat session.
		req.scene = position == 2 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		// Recorded before sendReq, because StatCenter.setSuccess and setFail change only ids it
		// already holds, and the answer is matched through sLastShareTask.
		if (mTaskId != null) {
			sLastShareTask = mTaskId;
			StatCenter.getInstance().addRunning(mTaskId);
		}
		boolean sent = mApi.sendReq(req);
		Log.d(TAG, "share " + type + " to " + position + " sent " + sent);
		// A refused send does not reach WeChat, so no answer will come; the task is failed here
		// instead.
		if (!sent && mTaskId != null)
			StatCenter.getInstance().setFail(mTaskId);
	}
}
