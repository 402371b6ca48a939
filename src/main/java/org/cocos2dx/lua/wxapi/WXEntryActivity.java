/*
 * Receives WeChat's answers to shares. Each arriving intent, on create or on a new intent, is
 * handed to the SDK, which calls back onResp. onResp marks the last share task from ShareManager
 * SUCCESS or FAIL. The activity finishes straight away, so it shows no screen of its own.
 */
package org.cocos2dx.lua.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.lib.common.CommonInterfaces;
import org.cocos2dx.lib.common.StatCenter;
import org.cocos2dx.lua.ShareManager;

// WeChat starts this activity with its answer to a share.
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	public static final String TAG = WXEntryActivity.class.getSimpleName();

	private IWXAPI mApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The app id is read from meta-data as in ShareManager, so both address the same app.
		mApi = WXAPIFactory.createWXAPI(this, CommonInterfaces.getMetaData("WX_APP_ID", ""), false);
		// handleIntent calls back onReq or onResp on this object before finish runs.
		mApi.handleIntent(getIntent(), this);
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that a later getIntent returns this one and not the one
		// the activity was created with.
		setIntent(intent);
		mApi.handleIntent(intent, this);
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "share answered " + resp.errCode + " " + resp.errStr);
		// Any code other than ERR_OK, user cancel included, fails the task. A null last task
		// changes nothing, since StatCenter only updates ids it holds.
		if (resp.errCode == BaseResp.ErrCode.ERR_OK)
			StatCenter.getInstance().setSuccess(ShareManager.getLastShareTask());
		else
			StatCenter.getInstance().setFail(ShareManager.getLastShareTask());
		// onResp can also be called directly, as ShareTest does, so it finishes the activity
		// itself.
		finish();
	}
}
