/*
 * Drives Google Play billing through SpecialInterfaces on a Robolectric activity.
 * IabHelper.setPaidForTest decides whether the store's answer counts as paid. checkOrderResult
 * returns 0 for a paid order and -1 for a failed one, and -1000 for an order still running or
 * already read. Static billing state is reset around each test because it outlives the activity.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.util.IabBroadcastReceiver;
import com.android.vending.billing.util.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {
	private ActivityController<AppActivity> controller;
	private AppActivity activity;

	@Before
	public void setUp() {
		// The order in flight is static, so one left over from a previous test would make the next
		// pay call fail.
		GoogleHelper.badamOrderIdPurchasing = null;
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		// The paid flag is static in IabHelper and would leak into later tests.
		IabHelper.setPaidForTest(false);
		// destroyReleasesBilling destroys the activity itself, and destroying it twice is skipped.
		if (!activity.isDestroyed())
			controller.destroy();
	}

	@Test
	public void purchaseIsUnpaidUnlessTheStoreSaysPaid() {
		SpecialInterfaces.initGooglePay("key");
		SpecialInterfaces.pay("order1", "coins", 100, "sku_coins");
		answerPurchaseScreen("sku_coins");
		// The first read returns the result, and the second read finds none and gives -1000.
		assertEquals(-1, SpecialInterfaces.checkOrderResult("order1"));
		assertEquals(-1000, SpecialInterfaces.checkOrderResult("order1"));

		IabHelper.setPaidForTest(true);
		SpecialInterfaces.payCash("order2", "coins", 100, "sku_cash");
		answerPurchaseScreen("sku_cash");
		assertEquals(0, SpecialInterfaces.checkOrderResult("order2"));
	}

	@Test
	public void secondOrderFailsWhileOneRuns() {
		SpecialInterfaces.initGooglePay("key");
		SpecialInterfaces.pay("order1", "coins", 100, "sku_coins");
		SpecialInterfaces.payCash("order2", "coins", 100, "sku_coins");
		// order1 is still waiting for the purchase screen, so order2 fails at once and order1
		// stays pending.
		assertEquals(-1, SpecialInterfaces.checkOrderResult("order2"));
		assertEquals(-1000, SpecialInterfaces.checkOrderResult("order1"));
	}

	@Test
	public void payWithoutProductIdFails() {
		// Without a product id both orders fail, and the toast shows errorMsg1 with "-1".
		SpecialInterfaces.pay("order1", "coins", 100);
		SpecialInterfaces.payCash("order2", "coins", 100);
		assertEquals(-1, SpecialInterfaces.checkOrderResult("order1"));
		assertEquals(-1, SpecialInterfaces.checkOrderResult("order2"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(activity.getResources().getIdentifier("errorMsg1", "string",
				activity.getPackageName())) + "-1", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void payBeforeInitFails() {
		// Without initGooglePay there is no billing helper, so the order fails.
		SpecialInterfaces.pay("order1", "coins", 100, "sku_coins");
		assertEquals(-1, SpecialInterfaces.checkOrderResult("order1"));
	}

	@Test
	public void destroyReleasesBilling() {
		SpecialInterfaces.initGooglePay("key");
		Intent updated = new Intent(IabBroadcastReceiver.ACTION);
		// The receiver exists right after initGooglePay, so setup completes synchronously here.
		assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(updated));
		controller.destroy();
		// Destroying the activity unregisters the receiver and clears the static helper.
		assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(updated));
		assertNull(GoogleHelper.iabHelper);
	}

	private void answerPurchaseScreen(String sku) {
		// The purchase screen is started for a result, with the product id in its "sku" extra.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(sku, started.intent.getStringExtra("sku"));
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
	}
}
