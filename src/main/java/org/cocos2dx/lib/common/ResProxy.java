package org.cocos2dx.lib.common;

import android.content.Context;

public class ResProxy {
	// Resources are looked up by name, so no generated R class is needed.
	public static int getInt(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
