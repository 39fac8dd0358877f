/*
 * Exercises RightsRestrict's stored rights on the application context: adding orders, spending
 * across them, pre-increments that wait for commitInc, prepared orders confirmed by transaction,
 * and the stored phone number, IMEI and member params. Helpers read the JSON lists it keeps in its
 * SharedPreferences to check per-order amounts.
 */
package com.zendarel.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.TelephonyManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.jalmerio.AppTestBase;

import org.junit.Test;

public class RightsRestrictTest extends AppTestBase {
	final RightsRestrict r = new RightsRestrict(context());

	static String day(int offset) {
		return MemberZoneTest.now(offset);
	}

	String list(String key) {
		// A missing key reads as an empty JSON array.
		return context().getSharedPreferences(RightsRestrict.PREFS_NAME, 0).getString(key, "[]");
	}

	/** orderId=remainAmount of each order in a list. */
	String orders(String key) {
		StringBuilder s = new StringBuilder();
		for (JsonElement o : JsonParser.parseString(list(key)).getAsJsonArray()) {
			s.append(o.getAsJsonObject().get("orderId").getAsString()).append('=').append(o.getAsJsonObject().get("remainAmount").getAsInt()).append(' ');
		}
		return s.toString();
	}

	@Test
	public void descSpreadsOverLiveOrdersAndLeavesExpiredOut() {
		// OLD ended 35 days ago, so only A and B count: 3 + 5 = 8.
		r.inc("0", "OLD", 7, day(-400), day(-35));
		r.inc("0", "A", 3, day(-1), day(364));
		r.inc("1", "B", 5, day(-1), day(364));
		assertEquals(8, r.remainAmount());
		assertFalse(r.hasRights("P1"));

		// Spending 4 drains A's 3 first, then takes 1 of B's 5, giving A=0 B=4; expired OLD keeps
		// its 7 and is not logged in desc_order_list.
		assertTrue(r.desc("P1", 4));
		assertEquals(4, r.remainAmount());
		assertTrue(r.hasRights("P1"));
		assertEquals("OLD=7 A=0 B=4 ", orders("inc_order_list"));
		String d = list("desc_order_list");
		assertTrue(d, d.contains("\"A\"") && d.contains("\"B\"") && !d.contains("OLD"));

		// Asking for 5 with 4 left fails and changes nothing; asking for exactly 4 succeeds and
		// empties the rest.
		assertFalse(r.desc("P2", 5));
		assertFalse(r.hasRights("P2"));
		assertEquals(4, r.remainAmount());
		assertTrue(r.desc("P2", 4));
		assertEquals(0, r.remainAmount());
	}

	@Test
	public void preIncWaitsUntilCommitted() {
		assertFalse(r.isWaitForCommitInc("pc"));
		// commitInc with nothing queued is harmless, and a preInc of 0 queues nothing.
		r.commitInc("pc");
		r.preInc("pc", "0", "O0", 0, day(0), day(365));
		assertFalse(r.isWaitForCommitInc("pc"));
		r.preInc("pc", "0", "O1", 2, day(0), day(365));
		r.preInc("pc", "0", "O2", 3, day(0), day(365));
		assertEquals(0, r.remainAmount());
		assertTrue(r.isWaitForCommitInc("pc"));
		assertFalse(r.isWaitForCommitInc("other"));
		// Commits apply queued amounts one at a time in order, first 2, then 3 for a total of 5;
		// until committed, they don't count in remainAmount.
		r.commitInc("pc");
		assertEquals(2, r.remainAmount());
		assertTrue(r.isWaitForCommitInc("pc"));
		r.commitInc("pc");
		assertEquals(5, r.remainAmount());
		assertFalse(r.isWaitForCommitInc("pc"));
	}

	@Test
	public void preparedOrderConfirmedByItsTransaction() {
		r.prepareOrder("000000000003", "0", "T1", 4, day(0), day(365));
		r.prepareOrder("000000000003", "0", "T2", 0, day(0), day(365));
		// A transaction id that was never prepared confirms nothing.
		r.confirmOrder("T9", "X", true);
		assertFalse(r.isWaitForCommitInc("000000000003"));
		// Confirming T1 queues its 4 under order id ORD and empties the prepared list; T2,
		// prepared with 0, is not left there either.
		r.confirmOrder("T1", "ORD", true);
		assertEquals("[]", list("prepare_order_list"));
		assertTrue(r.isWaitForCommitInc("000000000003"));
		r.commitInc("000000000003");
		assertEquals(4, r.remainAmount());
		assertTrue(list("inc_order_list").contains("\"orderId\":\"ORD\""));
	}

	@Test
	public void mobileImeiAndMemberParams() {
		assertEquals("", r.getMobile());
		r.setMobile("13800138000");
		// The number is stored, so a fresh instance reads it back.
		assertEquals("13800138000", new RightsRestrict(context()).getMobile());
		shadowOf(context().getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
		// Without READ_PHONE_STATE the IMEI reads as empty; once granted it is read and then kept,
		// so the later device id change goes unseen.
		assertEquals("", r.getIMEI());
		shadowOf((Application) context()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		assertEquals("860000000000001", r.getIMEI());
		shadowOf(context().getSystemService(TelephonyManager.class)).setDeviceId("2");
		assertEquals("860000000000001", r.getIMEI());
		assertNull(r.getMemberParams("product_code"));
		r.setMemberParams("PC9", true, 20);
		assertEquals("PC9|true|20", r.getMemberParams("product_code") + "|" + r.getMemberParams("is_auth_controller") + "|" + r.getMemberParams("watch_num"));
	}
}
