package signin;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game SDK's sign-in server, which can't be had here: it verifies a
 * session id (sid) posted by SdkImpl.getHttpPostVerify, on 127.0.0.1 only. A request
 * whose sign is the MD5 hex of "sid=" + sid + apiKey gets state code 1 and an account
 * worked out from the sid; any other gets state code 10.
 */
public class SignInServer {
	public static final String PATH = "/cp/account.verifySession";
	private static final String TAG = "SignInServer";
	private final HttpServer server;
	private final String apiKey;

	public SignInServer(int port, String apiKey) throws IOException {
		this.apiKey = apiKey;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PATH, this::verify);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The account id that this server gives a sid. */
	public static String accountId(String sid) {
		return Integer.toUnsignedString(sid.hashCode());
	}

	/** The nickname that this server gives a sid. */
	public static String nickName(String sid) {
		return "player-" + sid.substring(0, Math.min(8, sid.length()));
	}

	private void verify(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String reply = "{\"state\":{\"code\":10}}";
		try {
			JSONObject request = new JSONObject(body);
			String sid = request.getJSONObject("data").getString("sid");
			boolean signed = md5("sid=" + sid + apiKey).equals(request.getString("sign"));
			Log.i(TAG, "verify " + sid + " " + signed);
			if (signed) {
				reply = new JSONObject().put("state", new JSONObject().put("code", 1))
						.put("data", new JSONObject().put("accountId", accountId(sid)).put("nickName", nickName(sid)))
						.toString();
			}
		} catch (JSONException e) {
			Log.i(TAG, "verify " + body + " " + e);
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private static String md5(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, hash));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
