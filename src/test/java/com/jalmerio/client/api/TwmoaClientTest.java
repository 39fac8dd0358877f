/*
 * Tests of TwmoaClient's calls against the test server: version and home data, lists, search and
 * news, login, registration and password change, collections, history and subscriptions, chapter
 * locks and orders, VIP quota, feedback, and HttpUtil's error paths. The server keeps its state
 * between calls within a test, so orders, codes and registrations made earlier in a test change
 * the answers that follow. col pulls one field from each row, and charge looks up a chapter's lock
 * flag.
 */
package com.jalmerio.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalmerio.AppTestBase;
import com.jalmerio.utils.GlobalDefine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class TwmoaClientTest extends AppTestBase {
	static final String U = "10000000000", PWD = "PASSWORD_PLACEHOLDER";

	/**
	 * Collects one string field from every row, in row order, so whole lists can be compared with
	 * Arrays.asList.
	 */
	static List<String> col(JSONArray a, String key) throws Exception {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i).getString(key));
		return l;
	}

	static String charge(String bookcode, String chaptercode) throws Exception {
		JSONArray cpr = TwmoaClient.Getchapterurl(bookcode, U).getJSONArray("cpr");
		// Returns the chapter's ischarge ("1" locked, "0" open); a chapter the server does not
		// list fails the test.
		for (int i = 0; i < cpr.length(); i++) {
			if (cpr.getJSONObject(i).getString("chaptercode").equals(chaptercode)) return cpr.getJSONObject(i).getString("ischarge");
		}
		throw new AssertionError(chaptercode);
	}

	@Test
	public void versionHomeListsAndNews() throws Exception {
		JSONObject v = TwmoaClient.getVersion(GlobalDefine.weburl + "VersionInfo");
		assertEquals("1.0.1", v.getString("version"));
		assertTrue(v.getString("url").startsWith(GlobalDefine.weburl + "upload/"));
		// The answer follows server.version, and an unknown path must throw instead of returning
		// data.
		server.version = "1.0.2";
		assertEquals("1.0.2", TwmoaClient.getVersion(GlobalDefine.weburl + "VersionInfo").getString("version"));
		try {
			TwmoaClient.getVersion(GlobalDefine.weburl + "nothing");
			fail();
		} catch (Exception expected) {
		}

		JSONObject home = TwmoaClient.getHomeMsg();
		String[] kinds = { "gd", "bltj", "dsj", "xzsj", "rqzp", "rqph", "jrgx", "vipdy" };
		// Expected item counts for each home section, matched by position with kinds.
		int[] slots = { 3, 4, 2, 2, 4, 3, 4, 4 };
		for (int i = 0; i < kinds.length; i++) assertEquals(kinds[i], slots[i], home.getJSONArray(kinds[i]).length());
		assertTrue(home.getJSONArray("gd").getJSONObject(0).getString("gdurl").startsWith("upload/gd/"));
		assertEquals("第5话", home.getJSONArray("jrgx").getJSONObject(0).getString("zxmc"));

		assertEquals(6, TwmoaClient.GetGDMsg("5").getJSONArray("dy").length());
		// List type 6 returns the news list, whose items carry codes 201 to 204.
		assertEquals(Arrays.asList("201", "202", "203", "204"), col(TwmoaClient.GetGDMsg("6").getJSONArray("dy"), "bookcode"));
		assertEquals(Arrays.asList("热血物语1", "热血物语2"), col(TwmoaClient.GetfindMsg("lbcx", "1", "").getJSONArray("dy"), "bookname"));
		assertEquals(Arrays.asList("1001", "1004", "1007", "1010", "1013", "1016"),
				col(TwmoaClient.GetfindMsg("djqy", "", "").getJSONArray("dy"), "bookcode"));
		assertEquals(Arrays.asList("1002", "1006", "1010", "1014", "1018"),
				col(TwmoaClient.GetfindMsg("wjzp", "", "").getJSONArray("dy"), "bookcode"));
		// Searching with an empty name returns the whole catalogue of 18 books; a name narrows it
		// to the matching books.
		assertEquals(18, TwmoaClient.GetfindMsg("fonam", "9", "").getJSONArray("dy").length());
		assertEquals(Arrays.asList("1009", "1018"), col(TwmoaClient.GetfindMsg("fonam", "9", "侦探").getJSONArray("dy"), "bookcode"));

		assertEquals(4, TwmoaClient.getnewslist().getJSONArray("dy").length());
		JSONObject n = TwmoaClient.getnewsmsg("202");
		assertEquals("漫展快讯2", n.getString("newtitle"));
		assertEquals(3, n.getString("newcount").split("\\|").length);
		assertEquals("upload/news/202.jpg", n.getString("newpageurl"));
		// An unknown news id returns an object whose type is "error" rather than throwing.
		assertEquals("error", TwmoaClient.getnewsmsg("999").getString("type"));
	}

	@Test
	public void loginRegisterAndPasswordChange() throws Exception {
		JSONObject me = TwmoaClient.Login(U, PWD).getJSONArray("rows").getJSONObject(0);
		assertEquals(U, me.getString("usercode"));
		// A wrong password and an unknown phone both give an empty rows array.
		assertEquals(0, TwmoaClient.Login(U, "wrong").getJSONArray("rows").length());
		assertEquals(0, TwmoaClient.Login("13900000000", PWD).getJSONArray("rows").length());

		String phone = "13900000000";
		TwmoaClient.getyzm(phone);
		String code = server.code(phone);
		assertEquals(6, code.length());
		// Picks a code certain to differ from the real one: "111111" if the real code is "000000",
		// otherwise "000000". A wrong code gives msg "2", an existing user msg "1", and all-empty
		// fields "error".
		JSONObject r = TwmoaClient.userZC(phone, phone, "pw1", phone, "", "000000".equals(code) ? "111111" : "000000");
		assertEquals(0, r.getJSONArray("rows").length());
		assertEquals("2", r.getString("msg"));
		r = TwmoaClient.userZC(phone, phone, "pw1", phone, "", code);
		assertEquals(phone, r.getJSONArray("rows").getJSONObject(0).getString("usercode"));
		assertEquals(1, TwmoaClient.Login(phone, "pw1").getJSONArray("rows").length());
		TwmoaClient.getyzm(U);
		assertEquals("1", TwmoaClient.userZC(U, U, "x", U, "", server.code(U)).getString("msg"));
		assertEquals("error", TwmoaClient.userZC("", "", "", "", "", "1").getString("msg"));

		// An unregistered phone gives msg "1". A code with an extra digit gives msg "2", the right
		// code changes the password so only the new one logs in, and the same code used again
		// gives "2".
		assertEquals("1", TwmoaClient.userxgmm("13700000000", "x", "123456").getString("msg"));
		TwmoaClient.getyzm(phone);
		code = server.code(phone);
		assertEquals("2", TwmoaClient.userxgmm(phone, "pw2", code + "9").getString("msg"));
		assertEquals(1, TwmoaClient.userxgmm(phone, "pw2", code).getJSONArray("rows").length());
		assertEquals(1, TwmoaClient.Login(phone, "pw2").getJSONArray("rows").length());
		assertEquals(0, TwmoaClient.Login(phone, "pw1").getJSONArray("rows").length());
		// a code is good once
		assertEquals("2", TwmoaClient.userxgmm(phone, "pw3", code).getString("msg"));

		JSONObject my = TwmoaClient.MyMsgServlet(U).getJSONArray("rows").getJSONObject(0);
		assertEquals("未开通", my.getString("isinvalidstr"));
		assertEquals("0", my.getString("surpluschapternumber"));
		assertEquals(0, TwmoaClient.MyMsgServlet("nobody").getJSONArray("rows").length());
	}

	@Test
	public void collectionSubscriptionAndHistory() throws Exception {
		// Before collecting, book 1002 is not collected and has five chapters; the unknown book
		// 9999 answers "error".
		JSONObject b = TwmoaClient.getBookchapterMsgToMobile("1002", U);
		assertEquals("0", b.getString("srtissc"));
		assertEquals("0", b.getString("collectionnumber"));
		assertEquals("搞笑", b.getString("typename"));
		JSONArray cpr = b.getJSONArray("cpr");
		assertEquals(5, cpr.length());
		assertEquals("6", cpr.getJSONObject(2).getString("intbcpnum"));
		assertEquals("error", TwmoaClient.getBookchapterMsgToMobile("9999", U).getString("type"));

		// Collecting sets both the user's flag and the book's collection count to 1, and the book
		// shows up in the "sc" list with its introduction.
		assertEquals("ok", TwmoaClient.usercollection(U, "1002").getString("type"));
		b = TwmoaClient.getBookchapterMsgToMobile("1002", U);
		assertEquals("1", b.getString("srtissc"));
		assertEquals("1", b.getString("collectionnumber"));
		JSONArray sc = TwmoaClient.GetLSMsg(U, "sc").getJSONArray("dy");
		assertEquals(Arrays.asList("1002"), col(sc, "bookcode"));
		assertTrue(sc.getJSONObject(0).has("bookintroduction"));

		// History is newest first, so 1005, read last, leads. gxdname is the book's latest
		// chapter, not the one read.
		TwmoaClient.userreadhistory(U, "1003", "1", "第一章", "0");
		TwmoaClient.userreadhistory(U, "1005", "1", "第2话 3/1", "3");
		JSONArray ls = TwmoaClient.GetLSMsg(U, "ls").getJSONArray("dy");
		assertEquals(Arrays.asList("1005", "1003"), col(ls, "bookcode"));
		assertEquals("第2话 3/1", ls.getJSONObject(0).getString("chaptercodename"));
		assertEquals("3", ls.getJSONObject(0).getString("innum"));
		assertEquals("第5话", ls.getJSONObject(0).getString("gxdname"));
		assertEquals(0, TwmoaClient.GetLSMsg("nobody", "sc").getJSONArray("dy").length());

		// A new subscription appears first in the subscription list.
		assertEquals("ok", TwmoaClient.userdys(U, "1017").getString("type"));
		assertEquals("1017", TwmoaClient.GetDYMsg().getJSONArray("dy").getJSONObject(0).getString("bookcode"));
	}

	@Test
	public void chaptersLockedUntilAPaidOrder() throws Exception {
		// Chapter 02 of book 1004 is free and chapter 03 locked; a locked chapter at cpr index 2
		// has an empty page URL.
		assertEquals("0", charge("1004", "100402"));
		assertEquals("1", charge("1004", "100403"));
		assertEquals("", TwmoaClient.Getchapterurl("1004", U).getJSONArray("cpr").getJSONObject(2)
				.getJSONArray("churl").getJSONObject(0).getString("pageurl"));

		// A single-chapter order at price 2 stays locked until setinfoMSG confirms the record.
		// After that chapter 03 opens with its page URL and chapter 04 stays locked.
		JSONObject o = TwmoaClient.getinfoMSGZJ("dz", U, "1004", "100403", "2", "1", "");
		assertEquals("ok", o.getString("type"));
		assertTrue(o.getString("msg").contains("total_amount=2"));
		assertEquals("1", charge("1004", "100403"));
		assertEquals("ok", TwmoaClient.setinfoMSG(o.getString("recordnumber")).getString("type"));
		assertEquals("0", charge("1004", "100403"));
		assertEquals("1", charge("1004", "100404"));
		assertEquals("upload/zj/1004/03/1.jpg", TwmoaClient.Getchapterurl("1004", U).getJSONArray("cpr").getJSONObject(2)
				.getJSONArray("churl").getJSONObject(0).getString("pageurl"));

		// A two-chapter order passed to unifiedorder gives a prepay_id starting with "wx" plus the
		// record number; malformed XML gives a retcode of -1.
		o = TwmoaClient.getinfoMSGZJ("sy", U, "1004", "100404,100405", "4", "2", "127.0.0.1");
		String xml = TwmoaClient.unifiedorder(o.getString("msg"));
		assertTrue(xml, xml.contains("<prepay_id><![CDATA[wx" + o.getString("recordnumber")));
		assertTrue(TwmoaClient.unifiedorder("<xml></xml>").startsWith("<retcode>-1</retcode><retmsg>"));
		TwmoaClient.setinfoMSG(o.getString("recordnumber"));
		// Paying unlocks both ordered chapters but leaves other books' chapters locked.
		assertEquals("0", charge("1004", "100405"));
		assertEquals("1", charge("1005", "100503"));

		// Price 0, an unknown user and an unknown record number are each refused with "error".
		assertEquals("error", TwmoaClient.getinfoMSGZJ("dz", U, "1004", "100401", "0", "1", "").getString("type"));
		assertEquals("error", TwmoaClient.getinfoMSGZJ("dz", "nobody", "1004", "100403", "2", "1", "").getString("type"));
		assertEquals("error", TwmoaClient.setinfoMSG("JM1").getString("type"));
	}

	@Test
	public void vipQuotaGrantedAndSpent() throws Exception {
		// Book 1006 has chapters 03 to 05 locked, 3 chapters costing 6 in all. A VIP unlock with
		// zero quota answers "-991" with a message.
		assertEquals(Arrays.asList("V1", "V2", "V3"), col(TwmoaClient.getVipMSG().getJSONArray("rows"), "vipcode"));
		JSONObject m = TwmoaClient.GetBookAndUserVipMsg(U, "1006").getJSONObject("msg");
		assertEquals("0", m.getString("surpluschapternumber"));
		assertEquals("3", m.getString("col"));
		assertEquals("100603,100604,100605", m.getString("chaptercodes"));
		assertEquals("6", m.getString("allprices"));
		JSONObject r = TwmoaClient.UserOndemandMoblieServlet(GlobalDefine.VIPDBDZ, U, "1006", "100603", GlobalDefine.ONVIPDEMANDTYPE);
		assertEquals("-991", r.getString("type"));
		assertTrue(r.getString("msg").length() > 0);

		// An order without a package is refused; a V1 order grants nothing until confirmed.
		assertEquals("error", TwmoaClient.getinfoMSG(U, "", "1", "").getString("type"));
		JSONObject o = TwmoaClient.getinfoMSG(U, "V1", "3", "");
		assertEquals("ok", o.getString("type"));
		assertEquals("0", TwmoaClient.MyMsgServlet(U).getJSONArray("rows").getJSONObject(0).getString("surpluschapternumber"));
		TwmoaClient.setinfoMSG(o.getString("recordnumber"));
		// Confirming the same record twice still leaves a quota of 30, not 60.
		TwmoaClient.setinfoMSG(o.getString("recordnumber"));
		JSONObject my = TwmoaClient.MyMsgServlet(U).getJSONArray("rows").getJSONObject(0);
		assertEquals("30", my.getString("surpluschapternumber"));
		assertEquals("已开通", my.getString("isinvalidstr"));
		assertEquals(10, my.getString("enddate").length());

		// Unlocking one chapter spends one unit (30 to 29). Unlocking the remaining codes from the
		// fresh summary spends two more (29 to 27), after which all five chapters are open and the
		// summary comes back empty.
		r = TwmoaClient.UserOndemandMoblieServlet(GlobalDefine.VIPDBDZ, U, "1006", "100603", GlobalDefine.ONVIPDEMANDTYPE);
		assertEquals("ok", r.getString("type"));
		assertEquals("0", r.getJSONArray("cpr").getJSONObject(2).getString("ischarge"));
		m = TwmoaClient.GetBookAndUserVipMsg(U, "1006").getJSONObject("msg");
		assertEquals("29", m.getString("surpluschapternumber"));
		r = TwmoaClient.UserOndemandAllMoblieServlet(GlobalDefine.VIPDBALL, U, "1006", m.getString("chaptercodes"), GlobalDefine.ONVIPDEMANDTYPE);
		assertEquals("ok", r.getString("type"));
		assertEquals(Arrays.asList("0", "0", "0", "0", "0"), col(r.getJSONArray("cpr"), "ischarge"));
		assertEquals(0, TwmoaClient.GetBookAndUserVipMsg(U, "1006").getJSONObject("msg").length());
		assertEquals("27", TwmoaClient.MyMsgServlet(U).getJSONArray("rows").getJSONObject(0).getString("surpluschapternumber"));
	}

	@Test
	public void feedbackAndPayServer() throws Exception {
		// Empty feedback is refused, so the server stores only the one accepted message.
		assertEquals("ok", TwmoaClient.feedback(U, "很好看").getString("type"));
		assertEquals("error", TwmoaClient.feedback(U, "").getString("type"));
		assertEquals(Arrays.asList("很好看"), server.feedback());

		// The pay server's createOrder gives a transactionId, and getOrder on it answers
		// resultCode "0" and the literal text "null".
		JSONObject t = new JSONObject(HttpUtil.doPost(GlobalDefine.weburl + "pay/createOrder", new ArrayList<NameValuePair>()));
		JSONObject o = new JSONObject(HttpUtil.dohttpget(GlobalDefine.weburl + "pay/getOrder?transactionId=" + t.getString("transactionId")));
		assertEquals("0", o.getString("resultCode"));
		assertEquals("null", o.getString("result"));
	}

	/** Error answers free their pooled connection; an exception with no message still gives a result. */
	@Test
	public void httpUtilErrorAnswers() throws Exception {
		// Twelve error answers in a row must each still come back as "404" instead of hanging or
		// failing.
		for (int i = 0; i < 12; i++) assertEquals("404", HttpUtil.dohttpget(GlobalDefine.weburl + "nothing"));
		// A chunked response labelled gzip with an empty body makes doPost return the literal text
		// "null".
		String gzip = serveChunked("Content-Encoding", "gzip", new byte[0]);
		assertEquals("null", HttpUtil.doPost(gzip, new ArrayList<NameValuePair>()));
	}
}
