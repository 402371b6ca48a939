/*
 * Checks the share flow through SpecialInterfaces, ShareManager, WXEntryActivity and StatCenter.
 * Share calls return a task id that the game polls with CommonInterfaces.getStat, which drops a
 * finished task after its first read. WeChat's answers are delivered by calling onResp directly.
 * startRunningTask sets up StatCenter as a send would, without needing WeChat.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.io.File;
import java.io.FileOutputStream;

import org.cocos2dx.lib.common.CommonInterfaces;
import org.cocos2dx.lib.common.StatCenter;
import org.cocos2dx.lua.wxapi.WXEntryActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	private ActivityController<AppActivity> controller;
	private AppActivity activity;
	private String picture;

	@Before
	public void setUp() throws Exception {
		// The last share task is static, so it is reset for the null checks below.
		ShareManager.sLastShareTask = null;
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		activity = controller.get();
		picture = new File(activity.getCacheDir(), "shot.jpg").getPath();
		FileOutputStream out = new FileOutputStream(picture);
		// A blank 300x200 JPEG is enough for shareImage to load.
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	// No WeChat app is installed here, so the SDK refuses to send and the task fails.
	@Test
	public void sharesAreTrackedAndFailWithoutWeChat() {
		String web = SpecialInterfaces.shareWeb("http://example.com", "title", "desc", "weixin");
		assertEquals(web, ShareManager.getLastShareTask());
		// getStat removes a finished task, so each task is read only once here.
		assertEquals("FAIL", CommonInterfaces.getStat(web));

		// The upper-case "CIRCLE" is accepted as a target.
		String image = SpecialInterfaces.shareImage(picture, "CIRCLE");
		assertEquals(image, ShareManager.getLastShareTask());
		assertEquals("FAIL", CommonInterfaces.getStat(image));
	}

	@Test
	public void unknownTargetFailsAtOnce() {
		String web = SpecialInterfaces.shareWeb("http://example.com", "title", "desc", "qq");
		String image = SpecialInterfaces.shareImage(picture, "moments");
		assertEquals("FAIL", CommonInterfaces.getStat(web));
		assertEquals("FAIL", CommonInterfaces.getStat(image));
		// Unknown targets fail before any ShareManager send, so no last share task is set.
		assertNull(ShareManager.getLastShareTask());
	}

	@Test
	public void weChatAnswerSetsTheLastTask() {
		// onCreate has already handled the empty launch intent and finished; onResp still updates
		// StatCenter when called afterwards.
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		String task = startRunningTask();
		entry.onResp(answer(BaseResp.ErrCode.ERR_OK));
		assertEquals("SUCCESS", CommonInterfaces.getStat(task));

		task = startRunningTask();
		// A cancelled share counts as a failure.
		entry.onResp(answer(BaseResp.ErrCode.ERR_USER_CANCEL));
		assertEquals("FAIL", CommonInterfaces.getStat(task));
	}

	@Test
	public void resumeFailsATaskStillRunning() {
		String task = startRunningTask();
		// After a pause and resume a task that is still RUNNING is marked FAIL.
		controller.pause().resume();
		// Read with remove off, so the task stays in StatCenter for the next step.
		assertEquals("FAIL", StatCenter.getInstance().getStat(task, false));
		StatCenter.getInstance().setSuccess(task);
		// A finished task is left as it is by the resume check.
		controller.pause().resume();
		assertEquals("SUCCESS", StatCenter.getInstance().getStat(task, false));
	}

	@Test
	public void pollDropsOnlyFinishedTasks() {
		String task = startRunningTask();
		assertEquals("RUNNING", CommonInterfaces.getStat(task));
		// A running task survives being read.
		assertEquals("RUNNING", CommonInterfaces.getStat(task));
		StatCenter.getInstance().setFail(task);
		assertEquals("FAIL", CommonInterfaces.getStat(task));
		assertNull(CommonInterfaces.getStat(task));
		StatCenter.getInstance().setSuccess(task);
		// setSuccess does not bring back a task that was already dropped, because it only updates
		// ids that are still held.
		assertNull(CommonInterfaces.getStat(task));
	}

	@Test
	public void directSharesRecordNoTask() {
		// These shares take no task id, so the last share task stays null.
		SpecialInterfaces.shareWebToWeixin("http://example.com", "title", "desc");
		SpecialInterfaces.shareWebToCircle("http://example.com", "title", "desc");
		SpecialInterfaces.shareImageToWeixin(picture);
		SpecialInterfaces.shareImageToCircle(picture);
		assertNull(ShareManager.getLastShareTask());
	}

	private String startRunningTask() {
		// Ids come from a shared counter, so this one is "share_" followed by the next number.
		String task = StatCenter.getInstance().genTaskId("share_");
		StatCenter.getInstance().addRunning(task);
		ShareManager.sLastShareTask = task;
		return task;
	}

	private static SendMessageToWX.Resp answer(int errCode) {
		SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
		// Only errCode matters to onResp; errStr is left null.
		resp.errCode = errCode;
		return resp;
	}
}
