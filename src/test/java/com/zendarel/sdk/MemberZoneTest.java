/*
 * Drives the member zone and pay screens under Robolectric through the JavaScript objects their
 * web views register as "app", then checks toasts, started intents, stored rights and loaded urls.
 * MiguSdk.pay always answers unpaid, so each purchase here ends in a failure toast with no added
 * rights. Where a paid path is needed, the test grants rights itself through
 * RightsRestrict.preInc. Helpers decrypt the AES parameter of generated urls, fill the
 * phone-number dialog and pop started ACTION_VIEW intents. Further tests cover the AES url
 * builder, the charge item list in assets and HttpUrlConn4Util against a local HttpServer.
 */
package com.zendarel.sdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalmerio.AppTestBase;
import com.jalmerio.R;
import com.jalmerio.activity.MainActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zendarel.sdk.http.FileParameter;
import com.zendarel.sdk.http.HttpParameter;
import com.zendarel.sdk.http.HttpResp;
import com.zendarel.sdk.http.HttpUrlConn4Util;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class MemberZoneTest extends AppTestBase {
	/**
	 * Toast of a failed on-demand purchase; the monthly path shows its own wording, checked in the
	 * pay screen test.
	 */
	static final String FAIL = "会员购买失败！提示：支付失败";

	/** The member zone as the home screen's onclick_migu opens it. */
	WebViewActivity member() {
		// READ_PHONE_STATE must be granted before the screen starts, because the member url test
		// expects the IMEI from TelephonyManager.
		grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.onclick_migu(null);
		Intent i = shadowOf(m).getNextStartedActivity();
		assertTrue(i.getStringExtra("url").startsWith("http://portal.example/member_wadm.html?"));
		// The intent onclick_migu started is handed on unchanged, so the page gets the url extra
		// asserted just above.
		return Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
	}

	static void grant(String... p) {
		// Granting on the application shadow lets every activity and RightsRestrict built on this
		// context see the permissions.
		shadowOf((Application) context()).grantPermissions(p);
	}

	static ShadowWebView web(Activity a) {
		// Tests read loaded urls, history, cache clearing and registered JavaScript interfaces
		// through this shadow of the layout's webview.
		return shadowOf((WebView) a.findViewById(R.id.webview));
	}

	/** The AES text of a url's one parameter. */
	static String plain(String url, String prefix) throws Exception {
		assertTrue(url, url.startsWith(prefix));
		// The ciphertext arrives URL-encoded twice, so it is decoded twice before AES decryption
		// with the same key the code under test encrypts with.
		return AESUtil.aesDecrypt(URLDecoder.decode(URLDecoder.decode(url.substring(prefix.length()), "UTF-8"), "UTF-8"), "YOUR_AES_KEY");
	}

	static void mobile(Activity a, String m) {
		((EditText) a.findViewById(R.id.dialogplus_form_edittext1)).setText(m);
		// Types into the phone-number dialog and presses OK; the screens reject a short number
		// such as "1380013" or "138" with a toast and start nothing.
		a.findViewById(R.id.dialogplus_footer_button_ok).performClick();
	}

	/** The url of the ACTION_VIEW intent just started. */
	static String opened(Activity a, String end) {
		// Each call consumes one started intent, so successive calls check launches in the order
		// they happened; an empty end accepts any url.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertTrue(i.getDataString(), i.getDataString().endsWith(end));
		return i.getDataString();
	}

	static String now(int days) {
		// Negative days give past dates, which RightsRestrictTest uses for expired orders.
		return DateTimeUtil.getLongFormat(DateTimeUtil.offsetDay(new Date(), days));
	}

	@Test
	public void memberPayEndsUnpaidThenClaimsPreIncrement() {
		WebViewActivity a = member();
		ShadowWebView w = web(a);
		WebViewActivity.WebAppInterface app = (WebViewActivity.WebAppInterface) w.getJavascriptInterface("app");
		RightsRestrict r = new RightsRestrict(a);
		// A leading 0 takes the on-demand purchase of item 000000000002; a leading 1 takes the
		// monthly path, as the pay screen test shows.
		app.pay("0|000000000002|3|0|P1");
		until(() -> FAIL.equals(lastToast()));
		assertEquals(0, r.remainAmount());
		// The unpaid answer leaves neither the pay code P1 nor the item code with rights, and
		// queues nothing for commitInc.
		assertFalse(r.hasRights("P1") || r.hasRights("000000000002") || app.isWaitForCommitInc("000000000002"));

		// With nothing queued, commitInc only shows the no-rights toast and adds no amount.
		app.commitInc("000000000002");
		assertEquals("您未有促销权益可领取，可通过购买获取更多权益！", lastToast());
		assertEquals(0, r.remainAmount());

		r.preInc("000000000002", "0", "MG1", 3, now(0), now(365)); // as a paid SDK answer would
		assertTrue(app.isWaitForCommitInc("000000000002"));
		// Committing moves the queued 3 into the remaining amount, clears that code's queue and
		// reloads the page exactly once.
		app.commitInc("000000000002");
		assertEquals("恭喜您，已成功领取促销权益！", lastToast());
		assertEquals(3, r.remainAmount());
		assertFalse(app.isWaitForCommitInc("000000000002"));
		assertEquals(1, w.getReloadInvocations());

		app.close();
		assertTrue(a.isFinishing());
	}

	@Test
	public void memberUrlOpenUrlsCacheAndBack() throws Exception {
		WebViewActivity a = member();
		ShadowWebView w = web(a);
		WebViewActivity.WebAppInterface app = (WebViewActivity.WebAppInterface) w.getJavascriptInterface("app");
		RightsRestrict r = new RightsRestrict(a);
		// These values reappear in the encrypted url as productCode, is_auth_controller and
		// watch_num.
		r.setMemberParams("PC9", true, 20);
		shadowOf(a.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
		app.onJumpMiguH5();
		mobile(a, "1380013");
		assertEquals("请输入您的手机号", lastToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		mobile(a, "13800138000");
		// The decrypted parameter joins key=value pairs with '|', carrying the typed number and
		// the device id set above.
		assertEquals("mobile=13800138000|imei=860000000000001|is_auth_controller=true|is_union=false|watch_num=20|cpId=YOUR_CP_ID|productCode=PC9",
				plain(opened(a, ""), "http://member.example/menberClient/?content="));
		// The typed number goes into the url but is not saved, so getMobile stays empty; getIMEI
		// returns the device id because member() granted READ_PHONE_STATE.
		assertEquals("", r.getMobile());
		assertEquals("860000000000001", r.getIMEI());

		// Each of these calls opens a url through an ACTION_VIEW intent; the QQ and video ones
		// open fixed apk paths.
		app.onWapRegion("http://portal.example/region");
		opened(a, "http://portal.example/region");
		app.onJumpMiguBanner("http://portal.example/banner");
		opened(a, "http://portal.example/banner");
		app.onJumpMiguQQ();
		opened(a, "/attach/MiguQuanQuan_700005769.apk");
		app.onJumpMiguVideo();
		opened(a, "/apk/MiguVideo-miguqq0woaidongman.apk");

		app.clearCache();
		assertTrue(w.wasClearCacheCalled() && w.didClearCacheIncludeDiskFiles());

		WebView v = a.findViewById(R.id.webview);
		// The first page goes into the shadow history so that a later back key has an entry to
		// return to.
		w.pushEntryToHistory(w.getLastLoadedUrl());
		// The client routes by url: tel: opens a VIEW intent, a portal url loads in place, and any
		// other host opens outside while the webview keeps its last url.
		w.getWebViewClient().shouldOverrideUrlLoading(v, "tel:10086");
		opened(a, "tel:10086");
		w.getWebViewClient().shouldOverrideUrlLoading(v, "http://portal.example/page2");
		assertEquals("http://portal.example/page2", w.getLastLoadedUrl());
		w.getWebViewClient().shouldOverrideUrlLoading(v, "http://other.example/x");
		opened(a, "http://other.example/x");
		assertEquals("http://portal.example/page2", w.getLastLoadedUrl());
		w.pushEntryToHistory(w.getLastLoadedUrl());
		// With two history entries the first back goes back in the page and the activity stays;
		// the second finds nothing to go back to and finishes.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(1, w.getGoBackInvocations());
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(a.isFinishing());
	}

	/** Runs a scheduled poll at once, twice, instead of after 6 s; refuses as a cancelled Timer does. */
	static class Now extends Timer {
		/**
		 * When true, each task gets count 301 before running, so it runs as a task already past
		 * its poll limit.
		 */
		boolean late; // as after 10 minutes of polls
		@Override
		public void schedule(TimerTask t, long delay, long period) {
			// Scheduling a no-op on the real Timer makes this throw IllegalStateException once
			// cancel() has been called, as a cancelled Timer does; 1L << 40 ms is about 35 years,
			// so the no-op never runs.
			super.schedule(new TimerTask() { public void run() {} }, 1L << 40);
			if (late) ReflectionHelpers.setField(t, "count", 301);
			// The task runs twice on the scheduling thread instead of every period, which is why
			// the tests wait for two polls per order.
			t.run();
			t.run();
		}
	}

	@Test
	public void wapPayCreatesPreparesAndPollsUnpaidOrder() throws Exception {
		List<String> polled = new CopyOnWriteArrayList<>();
		// The shared test server gets an extra context for the poll path that records each query,
		// then hands the exchange to the server's own handle method so answers stay the same.
		HttpServer hs = ReflectionHelpers.getField(server, "http");
		hs.createContext("/comic/pay/getOrder", ex -> {
			polled.add(ex.getRequestURI().getQuery());
			ReflectionHelpers.callInstanceMethod(server, "handle", ClassParameter.from(HttpExchange.class, ex));
		});
		grant(Manifest.permission.READ_PHONE_STATE);
		WapPayActivity a = Robolectric.buildActivity(WapPayActivity.class,
				new Intent(context(), WapPayActivity.class).putExtra("url", "http://portal.example/member_wadm_wappay.html")).setup().get();
		Now now = new Now();
		// Swapping in Now makes polls immediate and countable.
		ReflectionHelpers.setField(a, "mTimer", now);
		ShadowWebView w = web(a);
		WebAppInterface app = (WebAppInterface) w.getJavascriptInterface("app");
		RightsRestrict r = new RightsRestrict(a);

		app.wappay("0|000000000003|2|1000|P9");
		mobile(a, "138");
		assertEquals("请输入您的手机号", lastToast());
		mobile(a, "13800138000");
		// Now runs the poll twice per order; by then the dialog has been dropped.
		until(() -> polled.size() == 2);
		assertNull(app.mDialog);
		// The loaded page is the pay url, whose reqData decrypts to JSON; serviceCode repeats
		// productCode and orderType is 1 here.
		JsonObject req = JsonParser.parseString(plain(w.getLastLoadedUrl(), "http://pay.example/web/mobileSdkPay?reqData=")).getAsJsonObject();
		String tid = req.get("transactionId").getAsString();
		assertEquals("YOUR_CHANNEL_ID|13800138000|000000000003|000000000003|1", req.get("channelCode").getAsString() + "|" + req.get("mobile").getAsString()
				+ "|" + req.get("productCode").getAsString() + "|" + req.get("serviceCode").getAsString() + "|" + req.get("orderType").getAsInt());
		// The poll asks by the transactionId sent in the pay request.
		assertEquals("transactionId=" + tid, polled.get(0));
		// The order stays in prepare_order_list because no poll confirmed it, so nothing waits for
		// commitInc, no amount is added and no alert dialog shows.
		String prepared = a.getSharedPreferences(RightsRestrict.PREFS_NAME, 0).getString("prepare_order_list", "");
		assertTrue(prepared, prepared.contains(tid) && prepared.contains("000000000003"));
		assertFalse(r.isWaitForCommitInc("000000000003"));
		assertEquals(0, r.remainAmount());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		WebView v = a.findViewById(R.id.webview);
		// Pay urls load in place; other hosts open outside, leaving the last url as it was.
		w.getWebViewClient().shouldOverrideUrlLoading(v, "http://pay.example/next");
		assertEquals("http://pay.example/next", w.getLastLoadedUrl());
		w.getWebViewClient().shouldOverrideUrlLoading(v, "http://other.example/x");
		opened(a, "http://other.example/x");
		assertEquals("http://pay.example/next", w.getLastLoadedUrl());

		now.late = true; // a poll that timed out leaves the next order checked
		app.wappay("0|000000000003|2|1000|P9");
		mobile(a, "13800138000");
		// This round is awaited by the dialog closing rather than by polls; the normal round after
		// it must bring the total to exactly four.
		until(() -> app.mDialog == null);
		now.late = false;
		app.wappay("0|000000000003|2|1000|P9");
		mobile(a, "13800138000");
		until(() -> polled.size() == 4);

		// The monthly path fails with its own toast and stores no member params.
		app.pay("1|000000000005|1|0|P7");
		until(() -> "会员包月购买失败！提示：支付失败".equals(lastToast()));
		assertFalse(r.isWaitForCommitInc("000000000005"));
		assertNull(r.getMemberParams("product_code"));
		app.pay("0|000000000001|1|0|P1");
		until(() -> FAIL.equals(lastToast()));
		assertEquals(0, r.remainAmount());

		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void aesUrlsAndMainRoundTrip() throws Exception {
		// The three strings land in mobile, imei and cpId; with the last two arguments null, the
		// url still carries watch_num 10 and a fixed productCode.
		assertEquals("mobile=1|imei=2|is_auth_controller=true|is_union=true|watch_num=10|cpId=3|productCode=152833687186918230541372503274",
				plain(AESUtil.toMemberUrl("1", "2", "3", true, null, null), "http://member.example/menberClient/?content="));
		// main runs only to show that it completes without throwing.
		AESUtil.main(new String[0]);
	}

	@Test
	public void chargeConfigFromAssets() {
		// Lists each child of itemList as itemId=itemPrice in document order; exactly five items
		// are expected.
		Element items = DomManager.parseData(FileUtil.readFromAssets(context(), "Charge20.xml")).find("itemList");
		StringBuilder s = new StringBuilder();
		for (Element e : items.getChildren()) s.append(e.get("itemId")).append('=').append(e.get("itemPrice")).append(' ');
		assertEquals("000000000001=200 000000000002=500 000000000003=1000 000000000004=1500 000000000005=3000 ", s.toString());
	}

	@Test
	public void httpGetFormAndMultipartPost() throws Exception {
		List<String> got = new CopyOnWriteArrayList<>();
		// Port 0 lets the system pick a free loopback port, read back from getAddress for the base
		// url.
		HttpServer hs = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Requests are logged in arrival order, so the indexes into got follow the calls below.
		hs.createContext("/", ex -> {
			got.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Content-Type") + "\n"
					+ new String(ex.getRequestBody().readAllBytes(), UTF_8));
			byte[] o = (ex.getRequestURI().getPath().equals("/none") ? "" : "ok").getBytes();
			// Length -1 sends the 404 with no body; every other path answers 200 with "ok".
			ex.sendResponseHeaders(o.length == 0 ? 404 : 200, o.length == 0 ? -1 : o.length);
			ex.getResponseBody().write(o);
			ex.close();
		});
		hs.start();
		String base = "http://127.0.0.1:" + hs.getAddress().getPort() + "/";
		try {
			HttpUrlConn4Util h = new HttpUrlConn4Util();
			// Parameters are appended to the existing query with '&' and form-encoded: the space
			// becomes '+' and 中 its UTF-8 percent bytes.
			HttpResp resp = h.doGet(base + "g?x=1", new HttpParameter().addHeader("Content-Type", "text/plain").addParameter("a", "x y").addParameter("b", "中"), "UTF-8");
			assertEquals("200 ok", resp.getStatusCode() + " " + resp.getString());
			assertEquals("GET /g?x=1&a=x+y&b=%E4%B8%AD text/plain\n", got.get(0));
			resp = h.doGet(base + "none");
			assertEquals(404, resp.getStatusCode());
			// A 404 yields status 404 and a null string rather than an empty body.
			assertNull(resp.getString());

			resp = h.doPost(base + "f", new HttpParameter().addHeader("Content-Type", "application/x-www-form-urlencoded")
					.addParameter("a", "x y").addParameter("b", "中"), "UTF-8");
			assertEquals("200 ok", resp.getStatusCode() + " " + resp.getString());
			// Index 2, because the 404 GET was the second request.
			assertEquals("POST /f application/x-www-form-urlencoded\na=x+y&b=%E4%B8%AD", got.get(2));
			h.doPost(base + "j", new HttpParameter().addHeader("Content-Type", "application/json").addParameter("a", "x y"), "UTF-8");
			// With a JSON content type the parameters go as a JSON object instead of a form body.
			assertEquals("POST /j application/json\n{\"a\":\"x y\"}", got.get(3));

			File f = File.createTempFile("pic", ".png");
			Files.write(f.toPath(), "PNGDATA".getBytes());
			// A file parameter switches the post to multipart/form-data with a generated boundary,
			// which is read back from the header.
			resp = h.doPost(base + "m", new HttpParameter().addParameter("k", "v").addFileParameter(new FileParameter("file", f)), "UTF-8");
			assertEquals("200 ok", resp.getStatusCode() + " " + resp.getString());
			String[] m = got.get(4).split("\n", 2);
			String b = m[0].substring(m[0].indexOf("boundary=") + 9);
			assertTrue(m[0], m[0].startsWith("POST /m multipart/form-data;boundary="));
			// Each part ends in CRLF; the text part is text/plain in UTF-8, the file part carries
			// the temp file's name and image/png, and the closing boundary ends with "--".
			assertEquals("--" + b + "\r\nContent-Disposition: form-data; name=\"k\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nv\r\n"
					+ "--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + f.getName() + "\"\r\nContent-Type: image/png\r\n\r\nPNGDATA\r\n"
					+ "--" + b + "--\r\n", m[1]);
			f.delete();
			// A null parameter set still posts and gets 200.
			resp = h.doPost(base + "n", null, "UTF-8");
			assertEquals("200 ok", resp.getStatusCode() + " " + resp.getString());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			hs.stop(0);
		}
	}
}
