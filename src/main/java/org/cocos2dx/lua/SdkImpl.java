/*
 * Wraps the UC game SDK for the Lua layer: each do* method runs one SDK action and reports the
 * outcome by calling SdkAdapter.doLuaFunction with an onLuaDoSdk* callback name and a small JSON
 * string, whose isSuccess field is "1" or "0" (login verification also uses "2"). doSdkInit sets
 * isSdkInit, installs a logout listener and creates the float button. Login yields a sid, which
 * doSdkLoginVerify posts to a remote endpoint with gameId and an MD5 sign, then turns the reply
 * into a user id and nickname. The init, float-button and exit calls cast the context set by init
 * to Activity.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cn.uc.gamesdk.UCGameSdk;
import cn.uc.gamesdk.exception.UCCallbackListenerNullException;
import cn.uc.gamesdk.exception.UCMissActivityException;
import cn.uc.gamesdk.open.GameParamInfo;
import cn.uc.gamesdk.open.UCCallbackListener;
import cn.uc.gamesdk.open.UCLogLevel;
import cn.uc.gamesdk.open.UCOrientation;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkImpl {
    private static SdkImpl impl = null;
    private Context context = null;

    /**
     * These identifiers are returned unchanged to Lua through the getSdk* methods; SDK_NAME also
     * forms the suffix of LOG_TAG.
     */
    private String SDK_NAME = "201";
    private String SDK_SUB_NAME = "100";
    private String SDK_SIGN = "none";
    private String SDK_BIN_VERSION = "101";
    private String SDK_LANG_NAME = "zhcn";

    private String LOG_TAG = "SdkImpl" + "_" + SDK_NAME;
    /**
     * gameId goes both into the SDK init parameters and into the verify request body; apiKey is
     * used only as part of the signature input.
     */
    private int gameId = 0;
	private String apiKey = "YOUR_API_KEY";

	/**
	 * Set only when the SDK init callback reports code 0; later doSdkInit calls then report
	 * success at once, without initializing again.
	 */
	private boolean isSdkInit = false;

    public static SdkImpl getInstance() {
        if (impl == null) {
            impl = new SdkImpl();
        }
        return impl;
    }

    public void init(Context _ctx) {
        context = _ctx;
    }

    public String getSdkName() {
        return SDK_NAME;
    }

    public String getSdkSubName() {
        return SDK_SUB_NAME;
    }

    public String getSdkSign() {
        return SDK_SIGN;
    }

	public String getSdkBinVersion() {
		return SDK_BIN_VERSION;
	}

    public String getSdkLangName(){
		return SDK_LANG_NAME;
	}
	
    public void doSdkInit(String params) {
    	// A repeated init is reported as {"isSuccess":"1"} and does not touch the SDK.
    	if (isSdkInit) {
        	JSONObject json = new JSONObject();
			try {
				json.put("isSuccess", "1");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkInit",
					json.toString());
        	return;
        }
    	GameParamInfo gpi = new GameParamInfo();
		gpi.setGameId(gameId);
		gpi.setOrientation(UCOrientation.PORTRAIT);
		try {
			// Initializes with DEBUG log level and portrait orientation; the result arrives later
			// in the callback below, not as a return value.
			UCGameSdk.defaultSdk().initSdk((Activity) context,
					UCLogLevel.DEBUG,
					false,
					gpi,
					new UCCallbackListener<String>() {
						@Override
						public void callback(int code, String msg) {
							System.out.println("msg:"+msg);
							switch(code) {
							// Code 0 registers the logout listener, marks init as done, creates
							// the float button and then sends {"isSuccess":"1"} to Lua. The flag
							// is set even if registering the listener throws.
							case 0:
								try {
									UCGameSdk.defaultSdk().setLogoutNotifyListener(
											new UCCallbackListener<String>() {
												
												@Override
												public void callback(
														int statuscode,
														String data) {
													// Status 0 sends {"sdkLogout":"1","isSuccess":"1"}
													// and any other status sends the same with "0", both
													// to onLuaDoSdkLogout; this listener, not
													// doSdkLogout, is what reports logout results to
													// Lua.
													switch (statuscode) {
													case 0: {
														JSONObject json = new JSONObject();
														try {
															json.put("sdkLogout", "1");
															json.put("isSuccess", "1");
														} catch (JSONException e) {
															e.printStackTrace();
														}
														SdkAdapter
																.getInstance()
																.doLuaFunction(
																		"onLuaDoSdkLogout",
																		json.toString());
														break;
													}

													default:
														JSONObject json = new JSONObject();
														try {
															json.put("sdkLogout", "1");
															json.put("isSuccess", "0");
														} catch (JSONException e) {
															e.printStackTrace();
														}
														SdkAdapter
																.getInstance()
																.doLuaFunction(
																		"onLuaDoSdkLogout",
																		json.toString());
														break;
													}
												}
											});
								} catch (UCCallbackListenerNullException e) {
									e.printStackTrace();
								}
								isSdkInit = true;
								UCGameSdk.defaultSdk().createFloatButton((Activity) context);
								
								JSONObject json = new JSONObject();
								try {
									json.put("isSuccess", "1");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkInit",
										json.toString());
								
								break;
							// Code -100 sends {"isSuccess":"0"}; any other code sends nothing to
							// Lua.
							case -100:
								JSONObject json2 = new JSONObject();
								try {
									json2.put("isSuccess", "0");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkInit",
										json2.toString());
								break;
							}
							
						}
					});
		} catch (UCMissActivityException e) {
		} catch (UCCallbackListenerNullException e) {
		}
    }

    /**
     * An empty sid starts the SDK login flow. A non-empty sid is reported at once as success
     * without calling login, e.g. sid "abc" gives {"sdkLogin":"1","isSuccess":"1","userid":"abc"}.
     */
    public void doSdkLogin(String params) {
    	String sid = UCGameSdk.defaultSdk().getSid();
		if (sid.equals("")) {
			try {
				UCGameSdk.defaultSdk().login(new UCCallbackListener<String>() {
					
					@Override
					public void callback(int code, String msg) {
						if (code == 0) {
							JSONObject json = new JSONObject();
							try {
								json.put("sdkLogin", "1");
								json.put("isSuccess", "1");
								// Reads the sid again after a successful login and sends it to Lua
								// as the user id.
								String sid = UCGameSdk.defaultSdk().getSid();
								json.put("userid", sid);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkLogin",
									json.toString());
						}else{
							JSONObject json = new JSONObject();
							try {
								json.put("sdkLogin", "1");
								json.put("isSuccess", "0");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkLogin",
									json.toString());
						}
					}
				});
			} catch (UCCallbackListenerNullException e) {
			}
		}
		else {
			JSONObject json = new JSONObject();
			try {
				json.put("sdkLogin", "1");
				json.put("isSuccess", "1");
				json.put("userid", sid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkLogin",
					json.toString());
		}
    }

	/**
	 * Returns the lowercase hex of the MD5 digest of the string's UTF-8 bytes, or null if MD5 or
	 * UTF-8 is not available.
	 */
	public static String getMD5(String string) {
		byte[] hash;

		try {
			hash = MessageDigest.getInstance("MD5").digest(
					string.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			// Integer.toHexString drops leading zeros, so a byte below 0x10 gets a '0' first: byte
			// 0x0A gives "0a", and byte -1 masks to 255 and gives "ff". A 16-byte digest therefore
			// always yields 32 characters.
			if ((b & 0xFF) < 0x10) {
				hex.append('0');
			}
			hex.append(Integer.toHexString(b & 0xFF));
		}

		return hex.toString();
	}
	
	/**
	 * Posts a JSON body and returns the response lines joined without line breaks, or "" if any
	 * step fails. The body holds id (the current time in seconds, e.g. 12345678 ms becomes 12345),
	 * data.sid, game.gameId and sign. The network exchange runs on the calling thread.
	 */
	public String getHttpPostVerify(String sid) {
		final String httpurl = "http://sdk.9game.cn/cp/account.verifySession";
		HttpURLConnection con = null;
		InputStreamReader isr = null;
		String response = "";
		try {
			URL url = new URL(httpurl);
			con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			// 设置输出流：设置是否向httpURLConnection输出
			con.setDoOutput(true);
			// 设定请求的方法，默认是GET
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			con.setRequestProperty("Charset", "utf-8");
			DataOutputStream dop = new DataOutputStream(con.getOutputStream());

			JSONObject request = new JSONObject();
			try {
				long times = System.currentTimeMillis() / 1000;
				request.put("id", times);

				JSONObject dataObj = new JSONObject();
				dataObj.put("sid", sid);
				request.put("data", dataObj);

				JSONObject gameObj = new JSONObject();
				gameObj.put("gameId", gameId);
				request.put("game", gameObj);

				// The signature input is "sid=" plus the sid plus apiKey; for sid "abc" it is the
				// MD5 of "sid=abc" followed directly by the key.
				String sign = "sid=" + sid + apiKey;
				sign = getMD5(sign);
				request.put("sign", sign);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// writeBytes writes only the low byte of each char, so the JSON body is sent as
			// single-byte text.
			dop.writeBytes(request.toString());

			dop.flush();
			dop.close();
			isr = new InputStreamReader(con.getInputStream());
			BufferedReader br = new BufferedReader(isr);
			StringBuffer sb = new StringBuffer();
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			response = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The disconnect and the reader close sit in finally, so they also run when an
			// exception is thrown.
			if (con != null) {
				con.disconnect();
			}
			if (isr != null) {
				try {
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return response;
	}

    /**
     * Sends one of three outcomes to onLuaDoSdkLoginVerify: "0" when there is no sid or the
     * response cannot be parsed, "1" with userid and nickname when state.code is 1, and "2" for
     * any other state code.
     */
    public void doSdkLoginVerify(String params) {
    	String sid = UCGameSdk.defaultSdk().getSid();
		if (sid.equals("")) {
			JSONObject json = new JSONObject();
			try {
				json.put("sdkLoginVerify", "1");
				json.put("isSuccess", "0");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			SdkAdapter.getInstance().doLuaFunction(
					"onLuaDoSdkLoginVerify", json.toString());
		} else {
			String response = getHttpPostVerify(sid);
			Log.e("SdkImpl", response);
			try {
				JSONObject resultdata = new JSONObject(response);
				// Expects a response of the form
				// {"state":{"code":...},"data":{"accountId":...,"nickName":...}}. A missing state
				// or code falls through to the "0" branch. A missing data field is caught inside
				// the success branch, so success is still reported, without that field.
				if (resultdata.getJSONObject("state").getInt("code") == 1) {
					JSONObject json = new JSONObject();
					try {
						json.put("sdkLoginVerify", "1");
						json.put("isSuccess", "1");
						json.put("userid", resultdata.getJSONObject("data").getString("accountId"));
						json.put("nickname", resultdata.getJSONObject("data").getString("nickName"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					SdkAdapter.getInstance().doLuaFunction(
							"onLuaDoSdkLoginVerify", json.toString());
				}else{
					JSONObject json = new JSONObject();
					try {
						json.put("sdkLoginVerify", "1");
						json.put("isSuccess", "2");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					SdkAdapter.getInstance().doLuaFunction(
							"onLuaDoSdkLoginVerify", json.toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
				JSONObject json = new JSONObject();
				try {
					json.put("sdkLoginVerify", "1");
					json.put("isSuccess", "0");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				SdkAdapter.getInstance().doLuaFunction(
						"onLuaDoSdkLoginVerify", json.toString());
			}
		}
    }

    /**
     * Only asks the SDK to log out; Lua learns the result through the logout listener installed in
     * doSdkInit.
     */
    public void doSdkLogout(String params) {
    	UCGameSdk.defaultSdk().logout();
    }
	
	/**
	 * Makes no SDK call and answers onLuaDoSdkPay at once with an empty string.
	 */
	public void doSdkPay(String params) {
    	SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkPay", "");
    }
	
	/**
	 * Maps the game's field names to the SDK's: serverId becomes zoneId and serverName becomes
	 * zoneName, roleCTime is read as a long, and the other fields as strings. A missing field or
	 * an SDK error skips the submit silently, but Lua is notified in every case.
	 */
	public void doSdkSubmitData(String params) {
		try {
			JSONObject data = new JSONObject(params);
			JSONObject jsonExData = new JSONObject();
			// 角色Id
			jsonExData.put("roleId", data.getString("roleId"));
			//  角色名
			jsonExData.put("roleName", data.getString("roleName"));
			// 角色等级
			jsonExData.put("roleLevel", data.getString("roleLevel"));
			// 所在游戏区服务器ID
			jsonExData.put("zoneId", data.getString("serverId"));
			// 所在游戏区服务器名称
			jsonExData.put("zoneName", data.getString("serverName"));
			//游戏角色创建时间
			jsonExData.put("roleCTime", data.getLong("roleCTime"));
			
			Log.e("SdkImpl", jsonExData.toString());
			
			UCGameSdk.defaultSdk().submitExtendData("loginGameRole", jsonExData);
		} catch (Exception e) {
		
		}
		SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkSubmitData", "");
    }
	
	public void doSdkExtra(String params){
		SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkExtra", "");
	}
	
	/**
	 * Hides the float button before login and then confirms to Lua; doSdkLoginAfter shows it again
	 * at 100.0, 50.0.
	 */
	public void doSdkLoginBefore(String params){
		UCGameSdk.defaultSdk().hideFloatButton((Activity) context);
		SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkLoginBefore", "");
	}
	
	public void doSdkLoginAfter(String params){
		UCGameSdk.defaultSdk().showFloatButton((Activity) context, 100.0, 50.0);
		SdkAdapter.getInstance().doLuaFunction("onLuaDoSdkLoginAfter", "");
	}
	
	/**
	 * Removes the float button that doSdkInit created.
	 */
	public void onDestroy() {
		UCGameSdk.defaultSdk().destoryFloatButton((Activity) context);
	}
	
	/**
	 * The back key goes straight into the SDK exit flow.
	 */
	public void onKeyDown() {
		doSdkExit("");
	}
	
	public void doSdkExit(String params){
			try {
				UCGameSdk.defaultSdk().exitSDK((Activity) context, new UCCallbackListener<String>() {
					
					@Override
					public void callback(int statuscode, String data) {
						// Status -702 ends the app by killing its own process; every other status
						// leaves the game running.
						switch (statuscode) {
						case -702:
							//此处进行游戏退出操作
							
							//退出游戏进程
							android.os.Process.killProcess(android.os.Process.myPid());
							break;

						default:
							break;
						}
					}
				});
			} catch (UCCallbackListenerNullException e) {
				e.printStackTrace();
			} catch (UCMissActivityException e) {
				e.printStackTrace();
			}
	}
}
