package com.jalmerio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.jalmerio.client.api.HttpUtil;
import com.jalmerio.utils.GlobalDefine;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.ComicServer;

/** Each test gets a fresh stand-in server on a free port, and the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ComicServer server;
	private final List<HttpServer> others = new ArrayList<HttpServer>();

	@Before
	public void startServer() throws Exception {
		server = ComicServer.start(0);
		GlobalDefine.weburl = server.baseUrl();
	}

	@After
	public void stopServer() {
		HttpUtil.closehttpclient();
		server.stop();
		for (HttpServer s : others) s.stop(0);
	}

	/** Starts a server on a free port that answers every request with 200, this header and this body, sent chunked. */
	protected String serveChunked(String header, String value, byte[] body) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> {
			ex.getResponseHeaders().set(header, value);
			ex.sendResponseHeaders(200, 0);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		});
		s.start();
		others.add(s);
		return "http://127.0.0.1:" + s.getAddress().getPort() + "/";
	}

	/** Runs the main looper until cond holds; AsyncTasks run on real background threads. */
	protected static void until(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not met in time");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The saved user, as the app's login screens write it. */
	protected static SharedPreferences user() {
		return context().getSharedPreferences(GlobalDefine.PREFS_NAME, 0);
	}
}
