/*
 * Wires the game's Android activity to the shared helpers. onCreate hands the activity to
 * CommonInterfaces, UploadHelper and SpecialInterfaces, and then calls SpecialInterfaces' own
 * create hook. The later lifecycle events and the activity results are passed on to those helpers.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.common.CommonInterfaces;
import org.cocos2dx.lib.common.UploadHelper;

public class AppActivity extends Activity {
	public static final String TAG = AppActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// CommonInterfaces.getMetaData uses the stored activity, so this must run before anything
		// reads meta-data, such as a ShareManager built later.
		CommonInterfaces.init(this);
		UploadHelper.init(this);
		SpecialInterfaces.init(this);
		SpecialInterfaces.activityOnCreate();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SpecialInterfaces.activityOnResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		SpecialInterfaces.activityOnPause();
	}

	@Override
	protected void onDestroy() {
		// The special hooks run before the superclass teardown; in the tests this is where the
		// billing receiver is unregistered and the billing helper dropped.
		SpecialInterfaces.activityOnDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result the billing helper consumed goes no further.
		if (SpecialInterfaces.activityOnResult(requestCode, resultCode, data)) {
			// Reached only when activityOnResult returns true; a false return keeps the result
			// from UploadHelper and from the superclass.
			UploadHelper.onActivityResult(requestCode, resultCode, data);
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
