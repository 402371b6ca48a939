/*
 * Checks AppActivity's start-up together with SpecialInterfaces' helpers. It covers the cached
 * channel name, the lookup of public static bridge methods, the fallbacks of startDownload and the
 * push alias calls. Each test starts a fresh activity through Robolectric, but
 * GameApplication.channel is static and is reset first.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

import org.cocos2dx.lib.common.UploadHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	private ActivityController<AppActivity> controller;
	private AppActivity activity;

	@Before
	public void setUp() {
		// The channel is cached in this static field, so a value left from another test would hide
		// the meta-data lookup.
		GameApplication.channel = null;
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		activity = controller.get();
	}

	@Test
	public void startsAndStops() {
		assertTrue(activity.getApplication() instanceof GameApplication);
		// "play" comes from the UMENG_CHANNEL meta-data.
		assertEquals("play", SpecialInterfaces.getChannelName());
		controller.pause().stop().destroy();
		assertTrue(activity.isDestroyed());
	}

	@Test
	public void channelNameIsReadOnceWithUnknownWhenAbsent() {
		assertEquals("play", SpecialInterfaces.getChannelName());
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.metaData.remove("UMENG_CHANNEL");
		// The cached value survives removing the meta-data; only clearing the cache makes the next
		// call read again and fall back to "UNKNOWN".
		assertEquals("play", SpecialInterfaces.getChannelName());
		GameApplication.channel = null;
		assertEquals("UNKNOWN", SpecialInterfaces.getChannelName());
	}

	@Test
	public void bridgeFindsOnlyPublicStaticMethods() {
		assertTrue(SpecialInterfaces.isMethodStaticAndPublic("pay"));
		assertTrue(UploadHelper.isMethodStaticAndPublic("upload"));
		// These are asserted not to qualify as public static methods, while "upload" is.
		assertFalse(UploadHelper.isMethodStaticAndPublic("genUploadKey"));
		assertFalse(UploadHelper.isMethodStaticAndPublic("getUri"));
		assertFalse(SpecialInterfaces.isMethodStaticAndPublic("noSuchMethod"));
	}

	@Test
	public void startDownloadOpensStoreThenBrowserThenToast() {
		// The first attempt opens the store app with a market link for the app's own package; the
		// apk url and path play no part in it.
		SpecialInterfaces.startDownload("http://x/a.apk", "/tmp", "a.apk", "");
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.android.vending", store.getComponent().getPackageName());
		assertEquals("market://details?id=org.cocos2dx.lua", store.getDataString());

		// From here on an intent starts only if some activity resolves it, so the store intent
		// fails and a browser with an https filter is tried next.
		shadowOf(activity.getApplication()).checkActivities(true);
		ComponentName browserActivity = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browserActivity);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browserActivity, filter);
		SpecialInterfaces.startDownload("http://x/a.apk", "/tmp", "a.apk", "");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals("https://play.google.com/store/apps/details?id=org.cocos2dx.lua", browser.getDataString());

		shadowOf(activity.getPackageManager()).removeActivity(browserActivity);
		SpecialInterfaces.startDownload("http://x/a.apk", "/tmp", "a.apk", "");
		// Runs posted work so that the toast exists before its text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("something went wrong when downloading ...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pushAliasIsSetThenRemoved() {
		SpecialInterfaces.setUidInJava(42);
		// The alias is "gh_uid_" plus the uid, under the type GAME-HALL-USER.
		assertTrue(ShadowLog.getLogsForTag(SpecialInterfaces.TAG).stream().anyMatch(
				log -> log.msg.equals("PushAgent set alias true arg1 alias gh_uid_42 of GAME-HALL-USER")));
		SpecialInterfaces.removeUidInJava(42);
		final boolean[] held = { true };
		PushAgent.getInstance(activity).removeAlias("gh_uid_42", "GAME-HALL-USER", new UTrack.ICallBack() {
			@Override
			public void onMessage(boolean isSuccess, String message) {
				held[0] = isSuccess;
			}
		});
		// A second removal of the same alias reports failure, which shows the first one removed
		// it.
		assertFalse(held[0]);
	}
}
