/*
 * Runs AppActivity under Robolectric and calls SdkAdapter's static lua entry points as the game's
 * scripts would, then checks what reached the SDK and Lua by filtering ShadowLog messages by tag
 * and prefix. Before each test, the self-typed static fields of SdkAdapter, SdkImpl and UCGameSdk
 * are nulled, so no singleton state crosses tests. Answers are read by Lua function id, so each
 * test registers its ids before calling. The login-verify tests send HTTP through a JVM proxy
 * pointed at a local SignInServer, and the proxy is cleared after every test.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import cn.uc.gamesdk.UCGameSdk;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import signin.SignInServer;

/** Drives AppActivity as the game's Lua scripts drive SdkAdapter, reading Lua's side from the bridge's log. */
@RunWith(RobolectricTestRunner.class)
public class SdkAdapterTest {
	private ActivityController<AppActivity> controller;
	private AppActivity activity;

	@Before
	public void launch() throws Exception {
		// the singletons outlive a test: start each one as a fresh process would
		for (Class<?> type : new Class<?>[] {SdkAdapter.class, SdkImpl.class, UCGameSdk.class}) {
			for (java.lang.reflect.Field field : type.getDeclaredFields()) {
				// Only fields typed as their own class are nulled, such as UCGameSdk.sdk, so
				// constants like TAG keep their values and UCGameSdk.defaultSdk builds a new
				// instance on its next call.
				if (field.getType() == type) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		// setup() takes the activity through onCreate, so SdkAdapter.getInstance().init(activity)
		// has already run when each test body starts.
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void clearProxy() {
		// System properties are JVM-wide, so a proxy left pointing at a stopped server's port
		// would send later tests' HTTP there.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** What reached Lua function {@code id}, in order. */
	private static List<String> lua(int id) {
		// The trailing space keeps ids apart: for id 1 the prefix is "call 1 ", which does not
		// match "call 10 {...}".
		return logs("Cocos2dxLuaJavaBridge", "call " + id + " ");
	}

	private static List<String> logs(String tag, String prefix) {
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).filter(msg -> msg.startsWith(prefix))
				.map(msg -> msg.substring(prefix.length())).collect(Collectors.toList());
	}

	private static JSONObject only(List<String> answers) throws Exception {
		// Checking the count first makes a missing or repeated answer fail here, instead of
		// surfacing later as a missing JSON key.
		assertEquals(1, answers.size());
		return new JSONObject(answers.get(0));
	}

	@Test
	public void startHandsTheLauncherActivityToAdapterAndSdk() {
		Intent launcher = activity.getPackageManager().getLaunchIntentForPackage("com.lorvetix.glzh.uc");
		assertEquals(AppActivity.class.getName(), launcher.getComponent().getClassName());
		assertEquals("com.lorvetix.glzh.uc", SdkAdapter.luaGetPackageName());
		// The hideFloatButton log shows which activity the adapter handed the SDK; it must be the
		// launched instance.
		SdkAdapter.luaDoSdkLoginBefore("");
		assertEquals(List.of("" + activity), logs("UCGameSdk", "hideFloatButton "));
	}

	@Test
	public void appInfoComesFromTheManifest() {
		assertEquals("Lua Game", SdkAdapter.luaGetApplicationName());
		assertEquals("com.lorvetix.glzh.uc", SdkAdapter.luaGetPackageName());
		assertEquals("1.0", SdkAdapter.luaGetVersionName());
		assertEquals("1", SdkAdapter.luaGetVersionCode());
	}

	@Test
	public void callbacksReachRegisteredFunctionsOnly() {
		SdkAdapter.luaDoSdkRegLuaFunction(1, "onLuaDoSdkPay");
		// A second id under an already registered name is expected to be ignored: only ids 1 and 2
		// are retained, once each, and id 9 never receives a call.
		SdkAdapter.luaDoSdkRegLuaFunction(9, "onLuaDoSdkPay");
		SdkAdapter.luaDoSdkRegLuaFunction(2, "onLuaDoSdkExtra");
		assertEquals(List.of("1 1", "2 1"), logs("Cocos2dxLuaJavaBridge", "retain "));
		SdkAdapter.luaDoSdkPay("");
		SdkAdapter.luaDoSdkExtra("");
		assertEquals(List.of(""), lua(1));
		assertEquals(List.of(""), lua(2));
		assertEquals(List.of(), lua(9));

		SdkAdapter.luaDoSdkUnRegLuaFunction("onLuaDoSdkPay");
		SdkAdapter.luaDoSdkPay("");
		SdkAdapter.luaDoSdkClear();
		SdkAdapter.luaDoSdkExtra("");
		// Unregistering one name and then clearing releases each retained id once, down to 0, and
		// the later pay and extra calls reach no Lua function, so each id still holds only its
		// earlier answer.
		assertEquals(List.of("1 0", "2 0"), logs("Cocos2dxLuaJavaBridge", "release "));
		assertEquals(1, lua(1).size());
		assertEquals(1, lua(2).size());
	}

	@Test
	public void installViewsEachApkAsAPackage() {
		SdkAdapter.luaDoSdkRegLuaFunction(3, "onLuaDoSdkInstall");
		SdkAdapter.luaDoSdkInstall("{\"apkPath\":\"/sdcard/a.apk\"}");
		SdkAdapter.luaDoSdkInstall("{\"apkPath\":\"/sdcard/b.apk\"}");
		// JSON without apkPath still starts a view intent, for an empty path, and is answered like
		// the others.
		SdkAdapter.luaDoSdkInstall("{}");
		for (String path : new String[] {"", "/sdcard/b.apk", "/sdcard/a.apk"}) { // the newest first
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(Uri.fromFile(new java.io.File(path)), intent.getData());
			assertEquals("application/vnd.android.package-archive", intent.getType());
		}
		assertEquals(List.of("", "", ""), lua(3));
	}

	@Test
	public void initInitialisesOnceAndAnswersEveryCall() throws Exception {
		SdkAdapter.luaDoSdkRegLuaFunction(4, "onLuaDoSdkInit");
		SdkAdapter.luaDoSdkInit("");
		SdkAdapter.luaDoSdkInit("");
		// Only one initSdk despite two calls; the text is the GameParamInfo string, game id 0 and
		// PORTRAIT, followed by the DEBUG log level.
		assertEquals(List.of("0 PORTRAIT DEBUG"), logs("UCGameSdk", "initSdk "));
		assertEquals(List.of("" + activity), logs("UCGameSdk", "createFloatButton "));
		assertEquals(List.of("{\"isSuccess\":\"1\"}", "{\"isSuccess\":\"1\"}"), lua(4));
	}

	@Test
	public void loginAnswersTheSidAndLogsInOnce() throws Exception {
		SdkAdapter.luaDoSdkRegLuaFunction(5, "onLuaDoSdkLogin");
		SdkAdapter.luaDoSdkInit("");
		SdkAdapter.luaDoSdkLogin("");
		SdkAdapter.luaDoSdkLogin("");
		List<String> sids = logs("UCGameSdk", "login ");
		assertEquals(1, sids.size());
		assertNotEquals("", sids.get(0));
		String answer = "{\"sdkLogin\":\"1\",\"isSuccess\":\"1\",\"userid\":\"" + sids.get(0) + "\"}";
		assertEquals(List.of(answer, answer), lua(5));
	}

	@Test
	public void logoutAnswersThroughTheLogoutListener() {
		SdkAdapter.luaDoSdkRegLuaFunction(6, "onLuaDoSdkLogout");
		SdkAdapter.luaDoSdkInit("");
		SdkAdapter.luaDoSdkLogin("");
		SdkAdapter.luaDoSdkLogout("");
		// The sid is empty after logout, and the single answer is expected to come through the
		// SDK's logout listener.
		assertEquals("", UCGameSdk.defaultSdk().getSid());
		assertEquals(List.of("{\"sdkLogout\":\"1\",\"isSuccess\":\"1\"}"), lua(6));
	}

	@Test
	public void roleDataIsSubmittedRenamedAndAlwaysAnswered() throws Exception {
		SdkAdapter.luaDoSdkRegLuaFunction(7, "onLuaDoSdkSubmitData");
		SdkAdapter.luaDoSdkSubmitData("{\"roleId\":\"r1\",\"roleName\":\"Ann\",\"roleLevel\":\"3\","
				+ "\"serverId\":\"s2\",\"serverName\":\"East\",\"roleCTime\":1700000000}");
		SdkAdapter.luaDoSdkSubmitData("{\"roleId\":\"r1\"}");
		// Only the full record is submitted, as type loginGameRole; the one holding roleId alone
		// is not, yet both calls are answered with an empty string.
		JSONObject role = only(logs("UCGameSdk", "submitExtendData loginGameRole "));
		assertEquals("s2", role.getString("zoneId"));
		assertEquals("East", role.getString("zoneName"));
		assertEquals(1700000000L, role.getLong("roleCTime"));
		// Six keys for six inputs means serverId and serverName appear only under their new names,
		// not alongside them.
		assertEquals(6, role.length());
		assertEquals(List.of("", ""), lua(7));
	}

	@Test
	public void loginBeforeHidesAndLoginAfterShowsTheFloatButton() {
		SdkAdapter.luaDoSdkRegLuaFunction(8, "onLuaDoSdkLoginBefore");
		SdkAdapter.luaDoSdkRegLuaFunction(9, "onLuaDoSdkLoginAfter");
		SdkAdapter.luaDoSdkLoginBefore("");
		SdkAdapter.luaDoSdkLoginAfter("");
		assertEquals(List.of("" + activity), logs("UCGameSdk", "hideFloatButton "));
		assertEquals(List.of(activity + " 100.0 50.0"), logs("UCGameSdk", "showFloatButton "));
		assertEquals(List.of(""), lua(8));
		assertEquals(List.of(""), lua(9));
	}

	@Test
	public void backKeyExitsAndKillsTheProcess() {
		// The event reaches onKeyDown, which hands the back key to SdkAdapter; UCGameSdk.exitSDK
		// answers at once with -702, and the test expects that to end by killing this process.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(List.of("" + activity), logs("UCGameSdk", "exitSDK "));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void destroyDestroysTheFloatButton() {
		controller.pause().stop().destroy();
		assertEquals(List.of("" + activity), logs("UCGameSdk", "destoryFloatButton "));
	}

	private JSONObject verifyAgainst(String apiKey, boolean logout) throws Exception {
		// Port 0 lets the server take a free port; the proxy properties then route the adapter's
		// plain-HTTP verify request to it, whatever host the request names.
		SignInServer server = new SignInServer(0, apiKey);
		try {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
			SdkAdapter.luaDoSdkRegLuaFunction(10, "onLuaDoSdkLoginVerify");
			SdkAdapter.luaDoSdkInit("");
			SdkAdapter.luaDoSdkLogin("");
			if (logout) {
				SdkAdapter.luaDoSdkLogout("");
			}
			assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
			SdkAdapter.luaDoSdkLoginVerify("");
			return only(lua(10));
		} finally {
			server.stop();
		}
	}

	@Test
	public void loginVerifyAcceptsASignedSid() throws Exception {
		// The server signs with the same key the adapter is expected to use, so it logs the sid as
		// signed and answers with an account.
		JSONObject answer = verifyAgainst("YOUR_API_KEY", false);
		String sid = UCGameSdk.defaultSdk().getSid();
		assertEquals(List.of(sid + " true"), logs("SignInServer", "verify "));
		assertEquals("1", answer.getString("isSuccess"));
		assertEquals(SignInServer.accountId(sid), answer.getString("userid"));
		assertEquals(SignInServer.nickName(sid), answer.getString("nickname"));
	}

	@Test
	public void loginVerifyRefusedByAServerWithAnotherKey() throws Exception {
		JSONObject answer = verifyAgainst("another-key", false);
		// A sign made with another key fails the server's check, so it answers code 10, which the
		// adapter is expected to report as isSuccess 2.
		assertEquals("{\"sdkLoginVerify\":\"1\",\"isSuccess\":\"2\"}", answer.toString());
	}

	@Test
	public void loginVerifyWithoutSidAsksNoServer() throws Exception {
		JSONObject answer = verifyAgainst("YOUR_API_KEY", true);
		// After logout the sid is empty, and the adapter is expected to answer isSuccess 0 without
		// sending any request.
		assertEquals("{\"sdkLoginVerify\":\"1\",\"isSuccess\":\"0\"}", answer.toString());
		assertTrue(ShadowLog.getLogsForTag("SignInServer").isEmpty());
	}

	@Test
	public void loginVerifyAnswersWhenTheServerCannotBeReached() throws Exception {
		int port;
		// The socket is closed at once, leaving a port on which nothing listens, so the connection
		// is refused.
		try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		SdkAdapter.luaDoSdkRegLuaFunction(10, "onLuaDoSdkLoginVerify");
		SdkAdapter.luaDoSdkLogin("");
		SdkAdapter.luaDoSdkLoginVerify("");
		// A failed connection is answered like a missing sid, with isSuccess 0, and exactly once;
		// this test skips luaDoSdkInit.
		assertEquals("{\"sdkLoginVerify\":\"1\",\"isSuccess\":\"0\"}", only(lua(10)).toString());
	}
}
