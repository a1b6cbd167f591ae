// Stand-in for the push service at R.string.lightspeed_url: a small HTTP server in this JVM that takes
// the app's form POST (payload, anids) and delivers the payload to this device as the MSG_ARRIVAL
// broadcast, with custom_data's fields merged into the top level.
package com.arrownock.push;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PushService {
	public static final String ACTION_MSG_ARRIVAL = "com.arrownock.push.MSG_ARRIVAL";

	private static final String SERVER = "com.arrownock.push.server";
	private static final String HANDLER = "com.arrownock.push.handler";
	private static HttpServer sServer;
	private static volatile Context sContext;
	private static final Set<String> sDeviceAnids = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Idempotent: the server is created once per JVM; later calls only switch the device context. Each
	 * Robolectric sandbox loads its own copy of this class, so the server (kept in the system properties)
	 * hands each request to the copy that started last.
	 */
	static synchronized void start(Context context) {
		sContext = context;
		String anid = AnPush.getAnid(context, false);
		if (anid != null) sDeviceAnids.add(anid);
		System.getProperties().put(HANDLER, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				onSend(exchange);
			}
		});
		if (sServer == null) sServer = (HttpServer) System.getProperties().get(SERVER);
		if (sServer != null) return;
		try {
			int id = context.getResources().getIdentifier("lightspeed_url", "string", context.getPackageName());
			URL url = new URL(context.getString(id));
			sServer = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
			sServer.createContext(url.getPath(), new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					((HttpHandler) System.getProperties().get(HANDLER)).handle(exchange);
				}
			});
			sServer.start();
			System.getProperties().put(SERVER, sServer);
		} catch (Exception e) {
			Log.e("PushService", "start failed", e);
			sServer = null;
		}
	}

	static void addDevice(String anid) {
		sDeviceAnids.add(anid);
	}

	private static void onSend(HttpExchange exchange) throws IOException {
		String result = "{\"status\":\"ok\"}";
		try {
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : readBody(exchange.getRequestBody()).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			JSONObject payload = new JSONObject(form.get("payload"));
			JSONObject customData = payload.optJSONObject("custom_data");
			if (customData != null) {
				Iterator<String> keys = customData.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					payload.put(key, customData.get(key));
				}
			}
			// Every known anid is this device, so it gets the payload once; split drops the trailing comma
			boolean toThisDevice = false;
			for (String anid : form.get("anids").split(",")) {
				if (sDeviceAnids.contains(anid)) toThisDevice = true;
			}
			// Anids this process never registered are dropped here without an error, whereas a
			// real push service delivers the payload to every listed device.
			if (toThisDevice) deliver(payload.toString());
		} catch (Exception e) {
			Log.e("PushService", "bad request", e);
			result = "{\"status\":\"fail\"}";
		}
		byte[] out = result.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	private static void deliver(final String payload) {
		final Context context = sContext;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(ACTION_MSG_ARRIVAL);
				intent.setPackage(context.getPackageName());
				intent.putExtra("payload", payload);
				context.sendBroadcast(intent);
			}
		});
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0) buf.write(b, 0, n);
		return buf.toString("UTF-8");
	}
}
