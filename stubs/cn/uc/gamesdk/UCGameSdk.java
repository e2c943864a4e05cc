/*
 * Keeps one lazily created instance whose sid and logout listener are shared: login sets a random
 * sid, getSid reads it, and logout clears it before calling the listener set earlier, if any.
 */
package cn.uc.gamesdk;

import android.app.Activity;
import android.util.Log;

import cn.uc.gamesdk.exception.UCCallbackListenerNullException;
import cn.uc.gamesdk.exception.UCMissActivityException;
import cn.uc.gamesdk.open.GameParamInfo;
import cn.uc.gamesdk.open.UCCallbackListener;
import cn.uc.gamesdk.open.UCLogLevel;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the game SDK's sign-in service, which needs its own app and servers.
 * It logs what it is given, logs in at once with a fresh session id (sid), and
 * answers every callback at once on the caller's thread. No UI.
 */
public class UCGameSdk {
	private static final String TAG = "UCGameSdk";
	private static UCGameSdk sdk = null;
	private String sid = "";
	private UCCallbackListener<String> logoutListener = null;

	public static UCGameSdk defaultSdk() {
		if (sdk == null) {
			sdk = new UCGameSdk();
		}
		return sdk;
	}

	public void initSdk(Activity activity, UCLogLevel level, boolean debug, GameParamInfo info,
			UCCallbackListener<String> listener) throws UCCallbackListenerNullException, UCMissActivityException {
		if (activity == null) {
			throw new UCMissActivityException();
		}
		if (listener == null) {
			throw new UCCallbackListenerNullException();
		}
		Log.i(TAG, "initSdk " + info + " " + level);
		listener.callback(0, "init succeeded");
	}

	public void setLogoutNotifyListener(UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		if (listener == null) {
			throw new UCCallbackListenerNullException();
		}
		logoutListener = listener;
	}

	public void login(UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		if (listener == null) {
			throw new UCCallbackListenerNullException();
		}
		sid = UUID.randomUUID().toString();
		Log.i(TAG, "login " + sid);
		listener.callback(0, "login succeeded");
	}

	public String getSid() {
		return sid;
	}

	public void logout() {
		Log.i(TAG, "logout " + sid);
		sid = "";
		if (logoutListener != null) {
			logoutListener.callback(0, "logout succeeded");
		}
	}

	public void submitExtendData(String type, JSONObject data) {
		Log.i(TAG, "submitExtendData " + type + " " + data);
	}

	public void createFloatButton(Activity activity) {
		Log.i(TAG, "createFloatButton " + activity);
	}

	public void showFloatButton(Activity activity, double x, double y) {
		Log.i(TAG, "showFloatButton " + activity + " " + x + " " + y);
	}

	public void hideFloatButton(Activity activity) {
		Log.i(TAG, "hideFloatButton " + activity);
	}

	public void destoryFloatButton(Activity activity) {
		Log.i(TAG, "destoryFloatButton " + activity);
	}

	public void exitSDK(Activity activity, UCCallbackListener<String> listener)
			throws UCCallbackListenerNullException, UCMissActivityException {
		if (activity == null) {
			throw new UCMissActivityException();
		}
		if (listener == null) {
			throw new UCCallbackListenerNullException();
		}
		Log.i(TAG, "exitSDK " + activity);
		// -702: the player confirmed the exit
		listener.callback(-702, "exit");
	}
}
