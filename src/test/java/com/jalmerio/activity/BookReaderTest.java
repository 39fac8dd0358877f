/*
 * Tests the book detail screen and the image reader against the server's sample book: details and
 * chapter grid, the logged-out popups, collect and subscribe, reading history, reading rights and
 * locked chapters. A login here is only a saved usercode, and reading rights are granted locally
 * through RightsRestrict, as the pay flow would grant them. Server state is read back through
 * TwmoaClient, and waits poll the looper until background loads land. The sample book has five
 * chapters of three pages, so chapter index c starts at page c*3, and chapters 3 to 5 open locked.
 */
package com.jalmerio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalmerio.AppTestBase;
import com.jalmerio.R;
import com.jalmerio.client.api.TwmoaClient;
import com.zendarel.sdk.DateTimeUtil;
import com.zendarel.sdk.RightsRestrict;
import com.zendarel.sdk.WebViewActivity;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class BookReaderTest extends AppTestBase {
	/**
	 * A user the server already knows; login() saves only this usercode and sends nothing to the
	 * server.
	 */
	static final String U = "10000000000";

	static void login() {
		user().edit().putString("usercode", U).commit();
	}

	/** Rights as the member zone's pay flow grants them (preInc, then commitInc). */
	static RightsRestrict grant(int amount) {
		RightsRestrict r = new RightsRestrict(context());
		Date d = new Date();
		// Grants amount reading rights valid from now for 30 days, reserved under P1 and then
		// committed; the returned RightsRestrict also reads the remaining amount.
		r.preInc("P1", "0", "O1", amount, DateTimeUtil.getLongFormat(d), DateTimeUtil.getLongFormat(DateTimeUtil.offsetDay(d, 30)));
		r.commitInc("P1");
		return r;
	}

	/** The book of the home screen's first recommended slot, as its tap opens it. */
	static BookActivity book() {
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits for the first recommended slot's code to load, taps the slot, and checks that the
		// started intent carries that code as bookcode.
		until(() -> ((TextView) m.findViewById(R.id.code_bktj_1)).length() > 0);
		m.findViewById(R.id.bktj_1).performClick();
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals(((TextView) m.findViewById(R.id.code_bktj_1)).getText(), i.getStringExtra("bookcode"));
		BookActivity b = Robolectric.buildActivity(BookActivity.class, i).setup().get();
		// The chapter list gets its adapter once the book's data is in, so a non-null adapter
		// marks the screen as loaded.
		until(() -> b.work_list.getAdapter() != null);
		return b;
	}

	/** Chapter tile c (0-based) of the chapter list. */
	static View tile(BookActivity b, int c) {
		// Rows hold four tiles each: tile c is child c%4 of row c/4, so tile 5 is child 1 of row
		// 1.
		View row = b.work_list.getAdapter().getView(c / 4, null, b.work_list);
		return ((ViewGroup) row.findViewById(R.id.llixia)).getChildAt(c % 4);
	}

	/** Shows a downloaded bitmap (not the layout's or the loader's placeholder). */
	static boolean loaded(View v) {
		Drawable d = v == null ? null : ((ImageView) v).getDrawable();
		// A drawable built from a resource reports that resource id; -1 means it was made from
		// bitmap data instead.
		return d instanceof BitmapDrawable && shadowOf(d).getCreatedFromResId() == -1;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static Intent next(Activity a, Class<?> c) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	static JSONObject history(String book) throws Exception {
		JSONArray dy = TwmoaClient.GetLSMsg(U, "ls").getJSONArray("dy");
		// Only the first ls entry is checked; null when the list is empty or that entry belongs to
		// another book.
		return dy.length() > 0 && dy.getJSONObject(0).getString("bookcode").equals(book) ? dy.getJSONObject(0) : null;
	}

	static void waitHistory(String book, String name, String pos) {
		until(() -> {
			try {
				JSONObject h = history(book);
				// Both the chapter name and the page position innum must match, so the wait ends
				// only once the write for that exact page has reached the server.
				return h != null && name.equals(h.getString("chaptercodename")) && pos.equals(h.getString("innum"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** The reader as a tap on chapter c opens it (one reading right granted). */
	static ImagePagerActivity read(int c) {
		// A saved user with one right, set before the book opens, so the chapter tap starts the
		// reader.
		login();
		grant(1);
		BookActivity b = book();
		tile(b, c).performClick();
		ImagePagerActivity a = Robolectric.buildActivity(ImagePagerActivity.class, next(b, ImagePagerActivity.class)).setup().get();
		// padapter is assigned once the pages have arrived.
		until(() -> a.padapter != null);
		return a;
	}

	static int locked(ImagePagerActivity a) {
		int n = 0;
		// Counts the pages still marked ischarge 1.
		for (HashMap<String, String> p : a.listItem) n += "1".equals(p.get("ischarge")) ? 1 : 0;
		return n;
	}

	static View target(ImagePagerActivity a, int id) {
		// The overlay views are found by id inside the pager; the tests click their parent.
		return (View) a.pager.findViewById(id).getParent();
	}

	static void tap(PopupWindow w, int id) {
		w.getContentView().findViewById(id).performClick();
	}

	@Test
	public void bookShowsDetailsCoverAndChaptersFourToARow() throws Exception {
		BookActivity b = book();
		String code = b.bookcode;
		JSONObject info = TwmoaClient.getBookchapterMsgToMobile(code, "");
		assertEquals(info.getString("bookwriter"), b.t_zz.getText().toString());
		assertEquals(info.getString("typename"), b.t_leixing.getText().toString());
		assertEquals(info.getString("bookintroduction"), b.t_js.getText().toString());
		// The screen is expected to show one less than the clicknumber fetched afterwards.
		assertEquals(Integer.parseInt(info.getString("clicknumber")) - 1, Integer.parseInt(b.t_rq.getText().toString()));
		assertEquals("0", b.t_dy.getText().toString());
		assertEquals(code, b.t_bookcode.getText().toString());
		until(() -> loaded(b.imageView3) && b.l_hed.getBackground() instanceof BitmapDrawable);

		// Five chapters at four per row make two rows; the spare slot in row two is kept but made
		// invisible.
		assertEquals(2, b.work_list.getAdapter().getCount());
		String[] asc = { "001", "002", "003", "004", "005" };
		for (int c = 0; c < 5; c++) {
			assertEquals(asc[c], text(tile(b, c), R.id.bookcp_name));
			// Chapter codes are the book code plus a two-digit number, and chapter index c starts
			// at page c*3, for example index 2 at page 6.
			assertEquals(code + "0" + (c + 1), text(tile(b, c), R.id.bookcp_code));
			assertEquals("" + c * 3, text(tile(b, c), R.id.bookcp_intbcpnum));
		}
		assertEquals(View.INVISIBLE, tile(b, 5).getVisibility());
		// onclick_dx reverses the chapter order and onclick_zx restores it, with positions moving
		// along with the names.
		b.onclick_dx(null);
		for (int c = 0; c < 5; c++) {
			assertEquals(asc[4 - c], text(tile(b, c), R.id.bookcp_name));
			assertEquals("" + (4 - c) * 3, text(tile(b, c), R.id.bookcp_intbcpnum));
		}
		b.onclick_zx(null);
		for (int c = 0; c < 5; c++) assertEquals(asc[c], text(tile(b, c), R.id.bookcp_name));
	}

	@Test
	public void collectSubscribeAndLoginPopupWhenLoggedOut() throws Exception {
		BookActivity b = book();
		// Each logged-out action must show the login popup; its three entries each start their
		// screen, and the last tap closes it.
		for (Runnable r : new Runnable[] { () -> b.onclick_sc(null), () -> b.onclick_dy(null), () -> b.ksyd(null),
				() -> tile(b, 1).performClick() }) {
			r.run();
			PopupWindow w = b.loginWindow;
			// Clearing the field before the next action makes each round check the popup that this
			// action showed.
			b.loginWindow = null;
			assertTrue(w.isShowing());
			tap(w, R.id.l_zhuc);
			next(b, UserZCActivity.class);
			tap(w, R.id.l_wjmm);
			next(b, WJMMActivity.class);
			tap(w, R.id.l_login);
			next(b, LoginActivity.class);
			assertFalse(w.isShowing());
		}
		// None of the logged-out actions, the chapter tap included, wrote reading history.
		assertNull(TwmoaClient.GetLSMsg(U, "ls").getJSONArray("dy").optJSONObject(0));

		// a saved user the server does not know: collect and subscribe fail, and show it
		user().edit().putString("usercode", "19999999999").commit();
		b.onclick_sc(null);
		b.onclick_dy(null);
		until(() -> "订阅失败！".equals(lastToast()));
		assertEquals(R.drawable.shoucang, shadowOf(b.i_shoucang.getDrawable()).getCreatedFromResId());
		login();
		b.onclick_sc(null);
		// Collecting succeeds once the known user is saved, and the icon switches to its selected
		// drawable.
		until(() -> shadowOf(b.i_shoucang.getDrawable()).getCreatedFromResId() == R.drawable.shoucang_anction);
		assertEquals(b.bookcode, TwmoaClient.GetLSMsg(U, "sc").getJSONArray("dy").getJSONObject(0).getString("bookcode"));
		b.onclick_dy(null);
		until(() -> "成功订阅！".equals(lastToast()));
		// The subscription list is read with no user argument, and the book is expected first.
		assertEquals(b.bookcode, TwmoaClient.GetDYMsg().getJSONArray("dy").getJSONObject(0).getString("bookcode"));
	}

	@Test
	public void readingRecordsHistoryThenChecksRights() throws Exception {
		login();
		BookActivity b = book();
		String code = b.bookcode;
		// Logged in but without rights, start reading still records chapter one at page 0 and then
		// opens the member page in a WebView.
		b.ksyd(null);
		waitHistory(code, "第一章", "0");
		assertTrue(next(b, WebViewActivity.class).getStringExtra("url").contains("member_wadm.html"));

		// With two rights, opening chapter 2 uses one of them, records page 3 and opens the reader
		// at position 3.
		RightsRestrict r = grant(2);
		assertEquals(2, r.remainAmount());
		tile(b, 1).performClick();
		waitHistory(code, "002", "3");
		Bundle x = next(b, ImagePagerActivity.class).getExtras();
		assertEquals(code, x.getString("bookcode"));
		assertEquals("3", x.getString("pagerPosition"));
		assertEquals(1, r.remainAmount());

		// Start reading on chapter one again opens the reader at position 0 and leaves one right
		// remaining.
		b.ksyd(null);
		waitHistory(code, "第一章", "0");
		assertEquals("0", next(b, ImagePagerActivity.class).getStringExtra("pagerPosition"));
		assertEquals(1, r.remainAmount());
	}

	@Test
	public void readerShowsEveryPagePositionAndRecordsHistory() throws Exception {
		ImagePagerActivity a = read(1);
		String code = a.bookcode;
		// 15 pages in all; the reader opens at chapter two's first page, index 3, and its label
		// gives the page count then the page number, as 3/1.
		assertEquals(15, a.padapter.getCount());
		assertEquals(3, a.pager.getCurrentItem());
		assertEquals("第2话 3/1", a.t_weizhi.getText().toString());
		// Chapters 3 to 5 are locked, which is 9 pages, indices 6 to 14.
		assertEquals(9, locked(a));
		assertTrue(a.listItem.get(0).get("pageurl").endsWith("upload/zj/" + code + "/01/1.jpg"));
		assertTrue(a.listItem.get(5).get("pageurl").endsWith("upload/zj/" + code + "/02/3.jpg"));
		until(() -> loaded(a.pager.findViewById(R.id.image)));
		// The current page is free, so no VIP overlay is shown.
		assertNull(a.pager.findViewById(R.id.v_chaptercode));

		a.pager.setCurrentItem(4);
		assertEquals("第2话 3/2", a.t_weizhi.getText().toString());
		// Each page change writes history with the label as the chapter name and the page index as
		// the position.
		waitHistory(code, "第2话 3/2", "4");
		Bundle st = new Bundle();
		a.onSaveInstanceState(st);
		// A reader rebuilt from the saved state resumes at page 4, not at the intent's start page.
		ImagePagerActivity r = Robolectric.buildActivity(ImagePagerActivity.class, a.getIntent()).setup(st).get();
		until(() -> r.padapter != null);
		assertEquals(4, r.pager.getCurrentItem());
		a.pager.setCurrentItem(6);
		assertEquals("第3话 3/1", a.t_weizhi.getText().toString());
		waitHistory(code, "第3话 3/1", "6");
		// Page 6 is the first locked page, so its overlays show chapter 03 of the book and its
		// price of 2.
		until(() -> a.pager.findViewById(R.id.v_chaptercode) != null);
		assertEquals(code + "03", text(target(a, R.id.z_chaptercode), R.id.z_chaptercode));
		assertEquals("2", text(target(a, R.id.z_chaptercode), R.id.z_chapterprice));
	}

	@Test
	public void lockedChapterVipOnDemand() throws Exception {
		// Opens at chapter 3, the first locked chapter.
		ImagePagerActivity a = read(2);
		String code = a.bookcode;
		assertEquals("第3话 3/1", a.t_weizhi.getText().toString());
		target(a, R.id.v_chaptercode).performClick();
		until(() -> a.menuWindow != null && a.menuWindow.isShowing());
		// With no VIP quota, the vipdo_sy toast is expected at once, while the vipdo_dz toast is
		// awaited.
		tap(a.menuWindow, R.id.vipdo_sy);
		assertEquals("剩余章节不够，请购买VIP或单节点播", lastToast());
		tap(a.menuWindow, R.id.vipdo_dz);
		until(() -> "VIP剩余章节不够，请购买VIP或单节点播".equals(lastToast()));
		assertEquals(9, locked(a));
		tap(a.menuWindow, R.id.l_gmvip);
		next(a, VIPzfActivity.class);

		// a paid VIP order, made by test code: 30 chapters of quota
		TwmoaClient.setinfoMSG(TwmoaClient.getinfoMSG(U, "V1", "1", "127.0.0.1").getString("recordnumber"));
		// Keeping the old popup lets the wait tell when a new one has been shown.
		PopupWindow old = a.menuWindow;
		target(a, R.id.v_chaptercode).performClick();
		until(() -> a.menuWindow != old && a.menuWindow.isShowing());
		tap(a.menuWindow, R.id.vipdo_dz);
		// Unlocking one chapter with VIP frees its three pages, so the locked count drops from 9
		// to 6, starting at index 6.
		until(() -> locked(a) == 6);
		assertEquals("0", a.listItem.get(6).get("ischarge"));
		assertFalse(a.menuWindow.isShowing());
		assertNull(a.pager.findViewById(R.id.v_chaptercode));

		// Page 9 is in chapter 4; unlocking the rest frees chapters 4 and 5, so three chapters in
		// all come off the 30-chapter quota, leaving 27.
		a.pager.setCurrentItem(9);
		until(() -> a.pager.findViewById(R.id.v_chaptercode) != null);
		target(a, R.id.v_chaptercode).performClick();
		until(() -> a.menuWindow.isShowing());
		tap(a.menuWindow, R.id.vipdo_sy);
		until(() -> locked(a) == 0);
		assertTrue(a.listItem.get(14).get("pageurl").endsWith("upload/zj/" + code + "/05/3.jpg"));
		assertEquals("27", TwmoaClient.MyMsgServlet(U).getJSONArray("rows").getJSONObject(0).getString("surpluschapternumber"));
	}

	@Test
	public void lockedChapterBuyOpensPayScreenAndPaidResultReloads() throws Exception {
		ImagePagerActivity a = read(2);
		String code = a.bookcode;
		// The buy popup's single-chapter choice passes type dz, the book, chapter 03 and its price
		// of 2 to ZJzfActivity in a bundle extra.
		target(a, R.id.z_chaptercode).performClick();
		until(() -> a.gmWindow != null && a.gmWindow.isShowing());
		tap(a.gmWindow, R.id.zfdo_dz);
		Bundle x = next(a, ZJzfActivity.class).getBundleExtra("bundle");
		assertEquals("dz", x.getString("type"));
		assertEquals(code, x.getString("bookcode"));
		assertEquals(code + "03", x.getString("chaptercode"));
		assertEquals("2", x.getString("chapterprice"));
		assertFalse(a.gmWindow.isShowing());

		target(a, R.id.z_chaptercode).performClick();
		until(() -> a.gmWindow.isShowing());
		tap(a.gmWindow, R.id.zfdo_sy);
		// The rest choice sy lists chapters 03 to 05, separated by commas, and sums their prices:
		// 3 × 2 = 6.
		Intent pay = next(a, ZJzfActivity.class);
		x = pay.getBundleExtra("bundle");
		assertEquals("sy", x.getString("type"));
		String rest = code + "03," + code + "04," + code + "05";
		assertEquals(rest, x.getString("chaptercode"));
		assertEquals("6", x.getString("chapterprice"));

		// the pay screen's order, marked paid by test code, then its RESULT_OK
		TwmoaClient.setinfoMSG(TwmoaClient.getinfoMSGZJ("sy", U, code, rest, "6", "1", "127.0.0.1").getString("recordnumber"));
		// Delivering RESULT_OK to the reader makes it reload the pages, and all of them are then
		// unlocked.
		shadowOf(a).receiveResult(pay, Activity.RESULT_OK, null);
		until(() -> locked(a) == 0);
		assertNull(a.pager.findViewById(R.id.v_chaptercode));
	}
}
