/*
 * Bridges Lua script calls to Android and to SdkImpl: each static lua* method fetches the shared
 * SdkAdapter or SdkImpl instance and forwards the call to it. Lua callbacks are kept in a map from
 * name to id. SdkImpl and doSdkInstall report results by calling doLuaFunction with a callback
 * name and a JSON or empty string, which reaches Lua only if that name was registered. init must
 * run first, because it sets the context, package manager and callback map that the instance
 * methods use, and it passes the same context to SdkImpl.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkAdapter {
	/**
	 * Created lazily by getInstance on the first call; every static lua* entry point goes through
	 * this one instance.
	 */
	private static SdkAdapter adapter = null;
	private Context context = null;
	private PackageManager pManager = null;
	private String LOG_TAG = "SdkAdapter";
	/**
	 * Maps a callback name to a Lua function id held by the Cocos2d-x bridge; it stays null until
	 * init, so callers must run init before registering or dispatching callbacks.
	 */
	private HashMap<String, Integer> callmaps = null;

	public static SdkAdapter getInstance() {
		if (adapter == null) {
			adapter = new SdkAdapter();
		}
		return adapter;
	}

	public void init(Context _ctx) {
		context = _ctx;

		pManager = context.getPackageManager();

		callmaps = new HashMap<String, Integer>();
		callmaps.clear();

		// SdkImpl receives the same context, and its SDK calls cast it to Activity.
		SdkImpl.getInstance().init(_ctx);
	}
	
    public void onKeyDown(){
        SdkImpl.getInstance().onKeyDown();
    }
    public void onDestroy(){
        SdkImpl.getInstance().onDestroy();
    }
	/**
	 * Returns "" if the label cannot be loaded, so Lua gets a string in every case.
	 */
	public String getApplicationName() {
		String applicationName = "";
		try {
			applicationName = context.getApplicationInfo().loadLabel(pManager).toString();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception", e);
		}
		return applicationName;
	}

	public String getPackageName() {
		String packageName = "";
		try {
			packageName = context.getPackageName();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception", e);
		}
		return packageName;
	}

	/**
	 * Looks up this app's own package info with flags 0; an empty or null versionName and any
	 * lookup failure both give "".
	 */
	public String getVersionName() {
		String versionName = "";
		try {
			PackageInfo packageinfo = pManager.getPackageInfo(getPackageName(), 0);
			versionName = packageinfo.versionName;
			if (TextUtils.isEmpty(versionName)) {
				versionName = "";
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception", e);
		}
		return versionName;
	}

	/**
	 * The int versionCode is turned into decimal text, e.g. 12 becomes "12"; a failed lookup gives
	 * "".
	 */
	public String getVersionCode() {
		String versionCode = "";
		try {
			PackageInfo packageinfo = pManager.getPackageInfo(getPackageName(), 0);
			versionCode = String.valueOf(packageinfo.versionCode);
			if (TextUtils.isEmpty(versionCode)) {
				versionCode = "";
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception", e);
		}
		return versionCode;
	}

	public static String luaGetApplicationName() {
		return SdkAdapter.getInstance().getApplicationName();
	}

	public static String luaGetPackageName() {
		return SdkAdapter.getInstance().getPackageName();
	}

	public static String luaGetVersionName() {
		return SdkAdapter.getInstance().getVersionName();
	}

	public static String luaGetVersionCode() {
		return SdkAdapter.getInstance().getVersionCode();
	}

	/**
	 * A name already present is left as it is: the first id stays mapped, and the new id is
	 * neither stored nor retained. Retaining keeps the Lua function alive on the bridge side until
	 * doSdkUnRegLuaFunction releases it.
	 */
	public void doSdkRegLuaFunction(int luaFunctionId, String name) {
		if (!callmaps.containsKey(name)) {
			callmaps.put(name, luaFunctionId);
			Cocos2dxLuaJavaBridge.retainLuaFunction(luaFunctionId);
		}
	}

	/**
	 * Releases the retained Lua function before removing the name, so each retain from
	 * registration is matched by exactly one release; unknown names are ignored.
	 */
	public void doSdkUnRegLuaFunction(String name) {
		if (callmaps.containsKey(name)) {
			Cocos2dxLuaJavaBridge
					.releaseLuaFunction(callmaps.get(name).intValue());
			callmaps.remove(name);
		}
	}

	public void doSdkClear() {
		// iterate over a copy, since unregistering removes entries from the map
		for (String key : new ArrayList<String>(callmaps.keySet())) {
			doSdkUnRegLuaFunction(key);
		}
	}
	
	/**
	 * Reads apkPath from the JSON params, e.g. {"apkPath":"/sdcard/a.apk"}; on a parse error the
	 * path stays "". FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a
	 * context that is not an Activity.
	 */
	public void doSdkInstall(String params) {
		String apkPath = "";
		try {
			apkPath = new JSONObject(params).getString("apkPath");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		context.startActivity(intent);
		// Notifies Lua as soon as the installer is launched, with an empty payload; it does not
		// wait for the installation to finish.
		doLuaFunction("onLuaDoSdkInstall", "");
	}

	/**
	 * Central dispatch used by both classes: an unregistered name is skipped silently, so a result
	 * is lost if Lua has not registered the matching callback beforehand.
	 */
	public void doLuaFunction(String name, String params) {
		if (callmaps.containsKey(name)) {
			Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
					callmaps.get(name).intValue(), params);
		}
	}
	
	public static void luaDoSdkClear() {
		SdkAdapter.getInstance().doSdkClear();
	}

	public static void luaDoSdkRegLuaFunction(int luaFunctionId, String name) {
		SdkAdapter.getInstance().doSdkRegLuaFunction(luaFunctionId, name);
	}

	public static void luaDoSdkUnRegLuaFunction(String name) {
		SdkAdapter.getInstance().doSdkUnRegLuaFunction(name);
	}
	
	public static void luaDoSdkInstall(String params) {
		SdkAdapter.getInstance().doSdkInstall(params);
	}
	
	/**
	 * The remaining static methods forward unchanged to SdkImpl; its do* methods answer through
	 * doLuaFunction rather than through return values.
	 */
	public static String luaGetSdkName() {
		return SdkImpl.getInstance().getSdkName();
	}

	public static String luaGetSdkSubName() {
		return SdkImpl.getInstance().getSdkSubName();
	}

    public static String luaGetSdkSign() {
        return SdkImpl.getInstance().getSdkSign();
    }

	public static String luaGetSdkBinVersion() {
		return SdkImpl.getInstance().getSdkBinVersion();
	}

	public static String luaGetSdkLangName() {
		return SdkImpl.getInstance().getSdkLangName();
	}
	public static void luaDoSdkInit(String params) {
		SdkImpl.getInstance().doSdkInit(params);
	}

	public static void luaDoSdkLogin(String params) {
		SdkImpl.getInstance().doSdkLogin(params);
	}

	public static void luaDoSdkLoginVerify(String params) {
		SdkImpl.getInstance().doSdkLoginVerify(params);
	}

	public static void luaDoSdkLogout(String params) {
		SdkImpl.getInstance().doSdkLogout(params);
	}
	
	public static void luaDoSdkPay(String params) {
		SdkImpl.getInstance().doSdkPay(params);
	}
	
	public static void luaDoSdkExtra(String params){
        SdkImpl.getInstance().doSdkExtra(params);
    }
	
	public static void luaDoSdkLoginBefore(String params){
        SdkImpl.getInstance().doSdkLoginBefore(params);
    }
	
	public static void luaDoSdkLoginAfter(String params){
        SdkImpl.getInstance().doSdkLoginAfter(params);
    }
	
	public static void luaDoSdkExit(String params){
        SdkImpl.getInstance().doSdkExit(params);
    }
    
    public static void luaDoSdkSubmitData(String params){
        SdkImpl.getInstance().doSdkSubmitData(params);
    }
}
