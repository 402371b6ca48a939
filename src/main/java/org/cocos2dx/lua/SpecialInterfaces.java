/*
 * Bridges the game's script layer to Android services through static methods that share one
 * activity reference set by init, so init must run before most other calls. Lifecycle hooks pass
 * events on to the analytics and push agents and to the billing helper. Share calls build a
 * ShareManager with a numeric target and a bitmap. Purchase calls allow one order at a time
 * through GoogleHelper.badamOrderIdPurchasing, and endBuyProcess stores each outcome in a map that
 * checkOrderResult reads.
 */
package org.cocos2dx.lua;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.common.CommonInterfaces;
import org.cocos2dx.lib.common.ResProxy;
import org.cocos2dx.lib.common.StatCenter;

public class SpecialInterfaces {
	public static final String TAG = SpecialInterfaces.class.getSimpleName();

	/**
	 * Set only by init; the methods that dereference it throw NullPointerException if they run
	 * before init.
	 */
	static AppActivity sActivity = null;
	static String sPackageName = null;

	static public void init(AppActivity pActivity) {
		sActivity = pActivity;
		sPackageName = sActivity.getApplicationInfo().packageName;
	}

	static public void activityOnCreate() {
		// Tells the push agent that the app started, using the activity as its context.
		PushAgent pAgent = PushAgent.getInstance(sActivity);
		pAgent.onAppStart();
	}

	static public void activityOnPause() {
		MobclickAgent.onPause(sActivity);
	}

	static public void activityOnResume() {
		MobclickAgent.onResume(sActivity);
		// A share leaves the app for another screen, so resuming is the point at which the last
		// share task is checked.
		String lastTask = ShareManager.getLastShareTask();
		if(!TextUtils.isEmpty(lastTask)){
			String lastStat = StatCenter.getInstance().getStat(lastTask, false);
			Log.d(TAG, "WXEntryActivity last share stat " + lastStat);
			// A task still RUNNING after the user has come back produced no result, so it is
			// marked failed; a task in any other state keeps it.
			if("RUNNING".equals(lastStat)){
				StatCenter.getInstance().setFail(ShareManager.getLastShareTask());
			}
		}

	}
	    
	// Release the in-app billing helper and its receiver
	static public void activityOnDestroy() {
		// Destroy BroadcastReceiver
		if (GoogleHelper.iabBroadcastReceiver != null)
			try {
				// unregisterReceiver throws if the receiver was never registered; the exception is
				// swallowed so the helper below is still disposed.
				sActivity.unregisterReceiver(GoogleHelper.iabBroadcastReceiver);
			} catch (Exception e) {

			}

		GoogleHelper.messageD("Destroying iab.");
		if (GoogleHelper.iabHelper != null) {
			GoogleHelper.iabHelper.disposeWhenFinished();
			// Nulling the field makes activityOnResult stop passing results to a disposed helper.
			GoogleHelper.iabHelper = null;
		}
	}

	// Returns false when the billing helper has consumed the result
	static public boolean activityOnResult(int req, int resultCode, Intent data) {
		GoogleHelper.messageD("onActivityResult(" + req + "," + resultCode	+ "," + data);
		if (GoogleHelper.iabHelper != null && GoogleHelper.iabHelper.handleActivityResult(req, resultCode, data)) {
			GoogleHelper.messageD("onActivityResult handled by IABUtil.");
			return false;
		}

		// Reached when there is no helper or the helper did not handle this request.
		return true;
	}

	// share target: 1 = Weixin, 2 = circle
	static public void shareWebToCircle(final String link, final String title, final String desc) {
		// The thumbnail is the drawable named icon, whose id ResProxy resolves by name at runtime.
		Bitmap thumb = BitmapFactory.decodeResource(sActivity.getResources(),
				ResProxy.getInt(sActivity, "drawable", "icon"));
		ShareManager shareMgr = new ShareManager(sActivity);
		shareMgr.shareWeb(2, link, title, desc, thumb);
	}
	
	static public void shareWebToWeixin(final String link, final String title, final String desc) {
		Bitmap thumb = BitmapFactory.decodeResource(sActivity.getResources(),
				ResProxy.getInt(sActivity, "drawable", "icon"));
		ShareManager shareMgr = new ShareManager(sActivity);
		shareMgr.shareWeb(1, link, title, desc, thumb);
	}
	
	static public void shareImageToWeixin(final String imgPath){
		// decodeFile returns null when the file is missing or cannot be decoded, and that null is
		// passed on to ShareManager.
		Bitmap img = BitmapFactory.decodeFile(imgPath);
		ShareManager shareMgr = new ShareManager(sActivity);
		shareMgr.shareImage(1, img, null);
	}
	
	static public void shareImageToCircle(final String imgPath){
		Bitmap img = BitmapFactory.decodeFile(imgPath);
		ShareManager shareMgr = new ShareManager(sActivity);
		shareMgr.shareImage(2, img, null);
	}
	
	static public String shareImage(final String imgPath, final String target){
		// The id is returned at once so the script can poll StatCenter for the share outcome
		// later.
		String  taskId = StatCenter.getInstance().genTaskId("share_");
		int position;
		// The match ignores case, so "circle" gives 2 and "Weixin" gives 1; any other value, null
		// included, records a failure and returns the id without sharing.
		if("CIRCLE".equalsIgnoreCase(target)){
			position = 2;
		}else if("WEIXIN".equalsIgnoreCase(target)){
			position = 1;
		}else {
			StatCenter.getInstance().addFail(taskId);
			return taskId;
		}
		Bitmap img = BitmapFactory.decodeFile(imgPath);
		// Passing taskId lets ShareManager report progress against this task in StatCenter.
		ShareManager shareMgr = new ShareManager(sActivity, taskId);
		shareMgr.shareImage(position, img, null);
		return taskId;
	}
	
	static public String shareWeb(final String link, final String title, final String desc, final String target){
		String  taskId = StatCenter.getInstance().genTaskId("share_");
		int position;
		if("CIRCLE".equalsIgnoreCase(target)){
			position = 2;
		}else if("WEIXIN".equalsIgnoreCase(target)){
			position = 1;
		}else {
			StatCenter.getInstance().addFail(taskId);
			return taskId;
		}
		// Web shares always use the app icon as the thumbnail, whatever the target.
		Bitmap thumb = BitmapFactory.decodeResource(sActivity.getResources(),
				ResProxy.getInt(sActivity, "drawable", "icon"));
		ShareManager shareMgr = new ShareManager(sActivity, taskId);
		shareMgr.shareWeb(position, link, title, desc, thumb);
		return taskId;
	}

	static public void initGooglePay(final String gid) {
		// gid is passed unchanged to the billing setup.
		GoogleHelper.initIab(sActivity, gid);
	}

	@SuppressWarnings("unused")
	static public void pay(String orderid, String product, int price) {
		// This overload takes no product id, so it only shows an error and records a failure:
		// checkOrderResult(orderid) then returns -1.
		GoogleHelper.messageD("there is no google product id received...");
		GoogleHelper.messageS(GoogleHelper.getMsgString("errorMsg1") + "-1");
		endBuyProcess(orderid, false);
	}

	@SuppressWarnings("unused")
	static public void payCash(String orderid, String product, int price) {
		GoogleHelper.messageD("there is no google product id received...");
		GoogleHelper.messageS(GoogleHelper.getMsgString("errorMsg1") + "-1");
		endBuyProcess(orderid, false);
	}

	// Only one purchase may run at a time
	static public void pay(String orderid, String product, int price, String gid){
		// For example, if order A is in flight and order B arrives, B is recorded as -1 at once
		// while A goes on; the marker is cleared in endBuyProcess.
		if (GoogleHelper.badamOrderIdPurchasing != null) {
			endBuyProcess(orderid, false);
		} else {
			GoogleHelper.badamOrderIdPurchasing = orderid;
			GoogleHelper.startBuyProcess(sActivity, orderid, product, price, gid);
		}
	}

	static public void payCash(String orderid, String product, int price, String gid){
		if (GoogleHelper.badamOrderIdPurchasing != null) {
			endBuyProcess(orderid, false);
		} else {
			GoogleHelper.badamOrderIdPurchasing = orderid;
			GoogleHelper.startBuyProcess(sActivity, orderid, product, price, gid);
		}
	}

	/**
	 * Keyed by order id; endBuyProcess writes entries and checkOrderResult removes them.
	 */
	static private Map<String, Integer> orderResultMap = new HashMap<String, Integer>();

	// Returns 0 on success, -1 on failure, -1000 when no result is known yet
	static public int checkOrderResult(String orderId) {
		if (orderResultMap.containsKey(orderId)) {
			Integer result = orderResultMap.get(orderId);
			// Each result is handed out only once: for order X with success stored, the first call
			// returns 0 and the next returns -1000.
			orderResultMap.remove(orderId);
			GoogleHelper.messageD("check order result " + orderId + ": "+ result.toString());
			return result;
		} else {
			GoogleHelper.messageD("check order result " + orderId + ": no result");
			return -1000;
		}
	}

	static public void endBuyProcess(String orderid, boolean success) {
		// A null order id changes nothing, including the in-flight marker.
		if (orderid != null) {
			// Clearing the marker lets the next pay or payCash call start a new purchase.
			GoogleHelper.badamOrderIdPurchasing = null;
			GoogleHelper.messageD("purchase flow is ending ...");

			int statusCode = 0;
			if (success) {
				GoogleHelper.messageD("PURCHASE SUCCESS " + orderid + " ...");
			} else {
				statusCode = -1;
				GoogleHelper.messageD("PURCHASE FAILURE " + orderid + " ...");
			}

			synchronized (orderResultMap) {
				// Ending the same order id twice overwrites any result that has not been read yet.
				orderResultMap.put(orderid, statusCode);
				GoogleHelper.messageD("purchase flow was ended ...");
				GoogleHelper.messageD("----------------end---------------------");
			}
		}
	}


	static public void setLang(String type_str) {}

	static private ProgressDialog sProgressDlg = null;

	static public void startDownload(String downloadUrl, String targetPath,	String targetFileName, String md5) {
		startDownload("downloading", downloadUrl, targetPath, targetFileName, md5);
	}

	// Opens the app's store page instead of downloading directly
	static public void startDownload(String titleHint, String downloadUrl,	String targetPath, String targetFileName, String md5) {
		// The store page is opened for this app's own package name.
		String packageName = sActivity.getPackageName();
		try {
			try {
				// The market URI targets the Play Store activity by class name; if no such
				// activity exists, ActivityNotFoundException sends control to the web fallback
				// below.
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
				marketIntent.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
				marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				sActivity.startActivity(marketIntent);
			} catch(ActivityNotFoundException e) {
				Intent httpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
				httpIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
				httpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				sActivity.startActivity(httpIntent);
			}
		}catch(Exception e) {
			BadamToast.show(sActivity, "something went wrong when downloading ...");
			e.printStackTrace();
		}
	}

	static public void setDownloadPercentage(final int percentage) {
		// Nothing happens while no dialog exists; updates go through runOnUiThread because views
		// must be changed on the UI thread.
		if(sProgressDlg != null)
			sActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sProgressDlg.setProgress(percentage);
				}});
	}

	static public void setUidInJava(int userId){
		final PushAgent pAgent = PushAgent.getInstance(sActivity);  
		// The alias joins a prefix and the id, so user 42 becomes "gh_uid_42" under type
		// GAME-HALL-USER; the callback only logs the outcome.
		pAgent.addExclusiveAlias("gh_uid_" + Integer.toString(userId), "GAME-HALL-USER"
				, new UTrack.ICallBack() {
					@Override
					public void onMessage(boolean isSuccess, String message) {
						Log.d(TAG, String.format("PushAgent set alias %s arg1 %s", String.valueOf(isSuccess), message));
					}
				});

		// The analytics profile is signed in under the decimal form of the same id.
		MobclickAgent.onProfileSignIn(Integer.toString(userId));
	}

	static public void removeUidInJava(int userId){
		final PushAgent pAgent = PushAgent.getInstance(sActivity);  
		// The alias is built as in setUidInJava so that the same alias is removed.
		pAgent.removeAlias("gh_uid_" + Integer.toString(userId), "GAME-HALL-USER", new UTrack.ICallBack() {
			@Override
			public void onMessage(boolean isSuccess, String message) {
			}
		});
		MobclickAgent.onProfileSignOff();
	}

	static public void onPanelBegin(String panelName){
		MobclickAgent.onPageStart(panelName);
	}

	static public void onPanelEnd(String panelName){
		MobclickAgent.onPageEnd(panelName);
	}

	static public void onGameEvent(String key){
		MobclickAgent.onEvent(sActivity, key);
	}

	static public void reportError(String mes){
		MobclickAgent.reportError(sActivity, mes);
	}

	static public String getChannelName(){
		// The channel is read from the manifest metadata on the first call and cached in
		// GameApplication.channel, so later calls skip the lookup.
		if(GameApplication.channel == null){
			GameApplication.channel = CommonInterfaces.getMetaData("UMENG_CHANNEL", "UNKNOWN");
		}
		return GameApplication.channel;
	}

	static public String getAccountsName(){
		return "badam";
	}

	static public String getPaymentName(){
		return "google";
	}

	/**
	 * Returns true if any declared method with this name is both public and static; an overloaded
	 * name such as pay matches if one overload qualifies.
	 */
	static public boolean isMethodStaticAndPublic(String mName) {
		boolean found = false;
		// getDeclaredMethods also returns private methods and leaves out inherited ones, hence the
		// modifier checks.
		Method[] methods = SpecialInterfaces.class.getDeclaredMethods();
		for (Method m : methods) {
			boolean isStatic = Modifier.isStatic(m.getModifiers());
			boolean isPublic = Modifier.isPublic(m.getModifiers());
			if ((isStatic && isPublic) && m.getName().equals(mName))
				found = true;
		}
		return found;
	}
}
