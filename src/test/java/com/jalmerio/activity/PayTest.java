/*
 * Tests for the VIP and chapter payment screens and for the activity that receives WeChat's pay
 * result, run against the test server. vip and zj build the two screens the way the reader opens
 * them, and channel picks a pay method and checks that only its tick is set. pay presses the first
 * Button in the window and waits for a given toast. me and locked ask the server afterwards
 * whether quota or chapters were granted. The static VIPzfActivity.recordnumber and
 * ZJzfActivity.instance carry over between tests, so some tests reset them first.
 */
package com.jalmerio.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalmerio.AppTestBase;
import com.jalmerio.R;
import com.jalmerio.client.api.TwmoaClient;
import com.jalmerio.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Buy VIP, buy chapters, WeChat's pay result. */
public class PayTest extends AppTestBase {
	/**
	 * U is the user code saved by login; FAIL is the toast shown when the server makes no order.
	 */
	static final String U = "10000000000", BOOK = "1001", FAIL = "订单生产失败,请稍后再试！";

	static void login() {
		user().edit().putString("usercode", U).commit();
	}

	/** The VIP pay screen as the reader's l_gmvip opens it (no extras), its packages loaded. */
	static VIPzfActivity vip() {
		VIPzfActivity a = Robolectric.buildActivity(VIPzfActivity.class, new Intent(context(), VIPzfActivity.class)).setup().get();
		// The screen loads its packages asynchronously; three rows means the server's list has
		// been bound.
		until(() -> a.l_vipmsg.getChildCount() == 3);
		return a;
	}

	/** The chapter pay screen with the bundle the reader's zfdo_dz / zfdo_sy pass. */
	static ZJzfActivity zj(String type, String chapters, String price) {
		Bundle b = new Bundle();
		b.putString("type", type);
		b.putString("chaptercode", chapters);
		b.putString("chapterprice", price);
		b.putString("bookcode", BOOK);
		// The pay screen reads all its inputs from a Bundle stored under the extra "bundle".
		Intent i = new Intent(context(), ZJzfActivity.class).putExtra("bundle", b);
		return Robolectric.buildActivity(ZJzfActivity.class, i).setup().get();
	}

	static int res(View v) {
		// The resource id the background drawable was created from, used to tell check_true from
		// check_false.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/** Picks a channel by clicking the row carrying its onClick (1 Alipay, 2 WeChat, 3 carrier). */
	static void channel(Activity a, int ch) {
		// Channel numbers are 1-based, so ch indexes this array at ch-1. The click goes to the
		// icon's parent row because that row carries the onClick.
		int[] ids = { R.id.l_zfzfb, R.id.l_zfwx, R.id.l_zfmgdm };
		((View) a.findViewById(ids[ch - 1]).getParent()).performClick();
		// Exactly the chosen channel's icon must be ticked after the click.
		for (int i = 0; i < 3; i++) assertEquals(i == ch - 1 ? R.drawable.check_true : R.drawable.check_false, res(a.findViewById(ids[i])));
	}

	/** Presses 确认支付 and waits for the toast. */
	static void pay(Activity a, String toast) {
		// Clearing the toasts first means the wait below can only be satisfied by a toast from
		// this press.
		ShadowToast.reset();
		click(a.getWindow().getDecorView());
		until(() -> toast.equals(lastToast()));
	}

	/**
	 * Depth-first search that clicks the first Button found and stops; the pay button is assumed
	 * to be the first Button in the window.
	 */
	static boolean click(View v) {
		if (v instanceof android.widget.Button) return v.performClick();
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (click(((ViewGroup) v).getChildAt(i))) return true;
		return false;
	}

	/** Channel 2: order, unified order at the server, then the PayReq goes to the IWXAPI (WeChat absent). */
	static void weChat(Activity a) {
		// Logs are cleared so the check below only sees this payment's SDK log. With WeChat absent
		// the SDK logs "sendReq failed", while the screen stays open and its progress dialog is
		// dismissed.
		ShadowLog.clear();
		channel(a, 2);
		pay(a, "正常调起支付");
		assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream()
				.anyMatch(l -> l.msg.startsWith("sendReq failed")));
		assertFalse(a.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	static JSONObject me() throws Exception {
		return TwmoaClient.MyMsgServlet(U).getJSONArray("rows").getJSONObject(0);
	}

	static boolean locked(String chapter) throws Exception {
		JSONArray cpr = TwmoaClient.Getchapterurl(BOOK, U).getJSONArray("cpr");
		// "1" in ischarge means locked. A chapter missing from the list fails the test instead of
		// returning false.
		for (int i = 0; i < cpr.length(); i++) {
			if (cpr.getJSONObject(i).getString("chaptercode").equals(chapter)) return "1".equals(cpr.getJSONObject(i).getString("ischarge"));
		}
		throw new AssertionError(chapter);
	}

	static void closedOk(Activity a) {
		until(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void vipPackagesListedSelectableAndEachChannelUnpaid() throws Exception {
		login();
		VIPzfActivity a = vip();
		JSONArray rows = TwmoaClient.getVipMSG().getJSONArray("rows");
		for (int i = 0; i < 3; i++) {
			View row = a.l_vipmsg.getChildAt(i);
			assertEquals(rows.getJSONObject(i).getString("vipname"), ((TextView) row.findViewById(R.id.t_vipname)).getText().toString());
			assertEquals(i == 0 ? R.drawable.check_true : R.drawable.check_false, res(row.findViewById(R.id.l_onbiand)));
		}
		// The first package is selected by default; tapping row 2 selects V3 and moves the tick to
		// it.
		assertEquals("V1", a.vipcode);
		a.l_vipmsg.getChildAt(2).performClick();
		assertEquals("V3", a.vipcode);
		for (int i = 0; i < 3; i++) assertEquals(i == 2 ? R.drawable.check_true : R.drawable.check_false, res(a.l_vipmsg.getChildAt(i).findViewById(R.id.l_onbiand)));

		// recordnumber is static, so it is cleared to show that the Alipay order wrote a new
		// number; the carrier order must then produce a different one.
		VIPzfActivity.recordnumber = "";
		pay(a, "支付失败"); // Alipay (the default channel) answers unpaid
		String alipay = VIPzfActivity.recordnumber;
		assertFalse(alipay.isEmpty());
		weChat(a);
		channel(a, 3);
		pay(a, "支付失败"); // the carrier answers unpaid
		assertNotEquals(alipay, VIPzfActivity.recordnumber);
		assertFalse(a.isFinishing());
		// Unpaid orders must grant nothing: no quota and no VIP.
		assertEquals("0", me().getString("surpluschapternumber"));
		assertEquals("未开通", me().getString("isinvalidstr"));
	}

	@Test
	public void chapterPayTitleByTypePriceAndEachChannelUnpaid() throws Exception {
		login();
		// The chapter codes are the book code plus a two-digit number, joined by commas
		// ("100103,100104,100105").
		ZJzfActivity s = zj("sy", BOOK + "03," + BOOK + "04," + BOOK + "05", "6");
		assertEquals("购买剩余章节", s.t_name.getText().toString());
		assertEquals("6", s.t_jage.getText().toString());
		ZJzfActivity a = zj("dz", BOOK + "03", "2");
		assertEquals("单章购买", a.t_name.getText().toString());
		assertEquals("2", a.t_jage.getText().toString());

		pay(a, "支付失败");
		String alipay = a.recordnumber;
		assertFalse(alipay.isEmpty());
		weChat(a);
		channel(a, 3);
		pay(a, "支付失败");
		assertNotEquals(alipay, a.recordnumber);
		assertFalse(a.isFinishing());
		// The chapter stays locked because no payment was reported.
		assertTrue(locked(BOOK + "03"));
	}

	@Test
	public void orderTheServerRefusesOnEveryChannel() {
		// no user saved: the server makes no order
		VIPzfActivity v = vip();
		ZJzfActivity z = zj("dz", BOOK + "03", "2");
		for (Activity a : new Activity[] { v, z }) {
			for (int ch = 1; ch <= 3; ch++) {
				channel(a, ch);
				pay(a, FAIL);
			}
			assertFalse(a.isFinishing());
		}
	}

	@Test
	public void paidAnswerMadeByTestCodeClosesScreenAndServerGrants() throws Exception {
		login();
		VIPzfActivity v = vip();
		channel(v, 3);
		pay(v, "支付失败");
		// the carrier SDK's callback as a paid answer would come (statusCode "1000")
		Handler h = ReflectionHelpers.getField(v, "mHandler");
		h.obtainMessage(2, "1000").sendToTarget();
		closedOk(v);
		// Paying V1 grants a quota of 30 chapters and VIP status.
		assertEquals("30", me().getString("surpluschapternumber"));
		assertEquals("已开通", me().getString("isinvalidstr"));

		ZJzfActivity z = zj("dz", BOOK + "03", "2");
		pay(z, "支付失败");
		// Alipay's paid answer (resultStatus "9000")
		Map<String, String> r = new HashMap<>();
		r.put("resultStatus", "9000");
		h = ReflectionHelpers.getField(z, "mHandler");
		h.obtainMessage(1, r).sendToTarget();
		closedOk(z);
		assertFalse(locked(BOOK + "03"));
		// Only the paid chapter is unlocked; the next one stays locked.
		assertTrue(locked(BOOK + "04"));
	}

	/** WXPayEntryActivity started as WeChat starts it, handed the pay response as handleIntent would. */
	static void wx(int errCode, String toast) {
		// The WeChat pay result is handed to onResp directly, and the entry activity must finish
		// with the matching toast.
		WXPayEntryActivity w = Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()).setup().get();
		PayResp p = new PayResp();
		p.errCode = errCode;
		w.onResp(p);
		assertTrue(w.isFinishing());
		assertEquals(toast, lastToast());
	}

	@Test
	public void weChatResultGoesToTheOpenPayScreen() {
		login();
		// instance is static and is cleared so the result goes to the VIP screen. The cancel toast
		// differs between the two screens, which shows which screen received the answer.
		ZJzfActivity.instance = null;
		VIPzfActivity v = vip();
		wx(-1, "支付失败");
		wx(-2, "用户取消vip");
		assertFalse(v.isFinishing());
		wx(0, "支付成功");
		closedOk(v);

		ZJzfActivity z = zj("dz", BOOK + "03", "2");
		wx(-2, "用户取消zj");
		assertFalse(z.isFinishing());
		wx(0, "支付成功");
		closedOk(z);
	}
}
