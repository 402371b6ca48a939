package org.cocos2dx.lua;

import android.app.Application;

public class GameApplication extends Application {
	// The channel name, read once by SpecialInterfaces.getChannelName.
	public static String channel = null;
}
