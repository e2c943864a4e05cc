package org.cocos2dx.lib;

import android.util.Log;

import java.util.HashMap;

/**
 * Stand-in for the Cocos2d-x engine's Lua-Java bridge, whose Lua VM lives in the
 * engine's native library. It keeps a retain count per Lua function id and writes
 * each retain, release and call to the log, where the game's Lua function would run.
 */
public class Cocos2dxLuaJavaBridge {
	private static final String TAG = "Cocos2dxLuaJavaBridge";
	private static final HashMap<Integer, Integer> retained = new HashMap<Integer, Integer>();

	public static int retainLuaFunction(int luaFunctionId) {
		int count = retained.merge(luaFunctionId, 1, Integer::sum);
		Log.i(TAG, "retain " + luaFunctionId + " " + count);
		return count;
	}

	public static int releaseLuaFunction(int luaFunctionId) {
		int count = retained.merge(luaFunctionId, -1, Integer::sum);
		Log.i(TAG, "release " + luaFunctionId + " " + count);
		return count;
	}

	public static int callLuaFunctionWithString(int luaFunctionId, String value) {
		Log.i(TAG, "call " + luaFunctionId + " " + value);
		return 0;
	}
}
