/*
 * Robolectric tests that walk the browsing screens (home, the "more" lists, the VIP zone,
 * subscriptions, find and search, the bookshelf and the news page) against the test server's
 * answers. Each test builds a screen with open, finds buttons through the onClick method named in
 * the layout, and reads the next started Intent from the activity's shadow. is then checks that
 * Intent's target and string extras, and its result can go straight back into open to build the
 * next screen. list compares adapter rows with the server's JSON and taps one row, while slots
 * does the same for the fixed slots of a home section. The field last is shared across list calls,
 * so each call waits for an adapter other than the one the previous call saw.
 */
package com.jalmerio.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmerio.Adapter.ShuJiViewAdapter;
import com.jalmerio.AppTestBase;
import com.jalmerio.R;
import com.jalmerio.client.api.TwmoaClient;
import com.jalmerio.utils.GlobalDefine;
import com.zendarel.sdk.WebViewActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class BrowseTest extends AppTestBase {
	/**
	 * User code saved to the preferences and passed to the server by the bookshelf tests.
	 */
	static final String U = "10000000000";
	/**
	 * Adapter seen by the previous list call; list waits for a different one, so two list calls on
	 * the same ListView only pass once the screen has refilled it. findCategoriesAndSearch reads
	 * its count after the last search.
	 */
	ListAdapter last;

	/**
	 * setup drives the activity through create, start and resume, so views and their first loads
	 * are in place; a null Intent lets Robolectric supply a default one.
	 */
	static <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static String text(Activity a, String id) {
		return ((TextView) a.findViewById(id(a, id))).getText().toString();
	}

	/**
	 * Resolves a view id from a name built at run time, such as "code_vipdy_1"; an unknown name
	 * gives 0, which slots relies on to get null from findViewById.
	 */
	static int id(Activity a, String name) {
		return a.getResources().getIdentifier(name, "id", a.getPackageName());
	}

	/** The view whose android:onClick names m. */
	static View find(View v, String m) {
		// android:onClick in XML installs View's private DeclaredOnClickListener holding the
		// method name, so the view is matched through reflection on those private fields. The
		// search is depth first in child order and returns the first match, or null if no view
		// names m.
		Object li = ReflectionHelpers.getField(v, "mListenerInfo");
		Object l = li == null ? null : ReflectionHelpers.getField(li, "mOnClickListener");
		if (l != null && l.getClass().getSimpleName().equals("DeclaredOnClickListener")
				&& m.equals(ReflectionHelpers.getField(l, "mMethodName"))) return v;
		// The instanceof test in the loop condition makes leaf views skip the loop and return
		// null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View r = find(((ViewGroup) v).getChildAt(i), m);
			if (r != null) return r;
		}
		return null;
	}

	static Intent press(Activity a, String m) {
		// A name that matches nothing makes find return null, so this line throws rather than
		// clicking the wrong view.
		find(a.getWindow().getDecorView(), m).performClick();
		// Taking the next started Intent also removes it from the shadow's queue, so each press
		// sees only what its own click started; null if the click started nothing.
		return shadowOf(a).getNextStartedActivity();
	}

	static Intent is(Intent i, Class<?> c, String... kv) {
		assertEquals(c.getName(), i.getComponent().getClassName());
		// kv holds key, value pairs; an odd count runs past the array end. Returning the Intent
		// lets callers chain it into open or read further extras.
		for (int k = 0; k < kv.length; k += 2) assertEquals(kv[k + 1], i.getStringExtra(kv[k]));
		return i;
	}

	/** Pairs of onClick name and the screen it opens (null: it closes this one; list those first). */
	static void tabs(Activity a, Object... p) {
		// Each press consumes one started Intent, so the pairs are checked in the order given.
		for (int k = 0; k < p.length; k += 2) {
			Intent i = press(a, (String) p[k]);
			if (p[k + 1] == null) assertTrue(a.isFinishing());
			else is(i, (Class<?>) p[k + 1]);
		}
	}

	/** The list shows the server's rows; a tap on row r opens next with that row's code under key. */
	Intent list(Activity a, JSONObject ans, int r, Class<?> next, String key) throws Exception {
		ListView l = a.findViewById(R.id.scroll_list);
		// Rows arrive asynchronously and the same ListView is reused across tab switches, so the
		// wait needs an adapter that is both set and not the one from the previous call.
		until(() -> l.getAdapter() != null && l.getAdapter() != last);
		last = l.getAdapter();
		JSONArray dy = ans.getJSONArray("dy");
		assertTrue(dy.length() > 0);
		assertEquals(dy.length(), last.getCount());
		// Pairs of JSON key and TextView id name. Slots 6 and 7 change with the row type: history
		// rows, recognised by an "innum" field on the first row, show the chapter name, and other
		// rows show the introduction.
		String[] f = { "bookcode", "t_bookcode", "bookname", "t_rqph_name_1", "bookwriter", "t_rqph_zz_1",
				dy.getJSONObject(0).has("innum") ? "chaptercodename" : "bookintroduction",
				dy.getJSONObject(0).has("innum") ? "t_ydd_name" : "t_rqph_js_1", "innum", "t_innum", "gxdname", "t_gxd_name" };
		for (int i = 0; i < dy.length(); i++) {
			View row = last.getView(i, null, l);
			// History rows check all six pairs (f.length is 12, so k runs 0 to 10); other rows
			// check only the first four pairs (k stops before 8), namely code, name, writer and
			// introduction.
			for (int k = 0; k < (f[6].equals("chaptercodename") ? f.length : 8); k += 2)
				assertEquals(dy.getJSONObject(i).getString(f[k]), ((TextView) row.findViewById(id(a, f[k + 1]))).getText().toString());
		}
		// A null view and id 0 are enough here, because the listener only needs the position r.
		l.performItemClick(null, r, 0);
		// The tapped row's bookcode must arrive under key, which is "newid" for the news list and
		// "bookcode" elsewhere.
		return is(shadowOf(a).getNextStartedActivity(), next, key, dy.getJSONObject(r).getString("bookcode"));
	}

	/** Each slot of a section shows the server's item; a tap opens its book (dsj: its news). */
	static void slots(Activity a, JSONObject home, String sec, String kind, String... f) throws Exception {
		JSONArray arr = home.getJSONArray(sec);
		// The layout must have no slot past the server's item count; with 4 "bltj" items, "bktj_5"
		// must not resolve to a view.
		assertNull(a.findViewById(id(a, kind + "_" + (arr.length() + 1))));
		for (int i = 0; i < arr.length(); i++) {
			JSONObject o = arr.getJSONObject(i);
			// Slot ids are 1-based, so item 0 maps to suffix "_1".
			String n = "_" + (i + 1);
			assertEquals(o.getString("bookcode"), text(a, "code_" + kind + n));
			assertEquals(o.getString("bookwriter"), text(a, "t_" + kind + "_zz" + n));
			// Each name in f picks the compared value: "gxz" is the update prefix plus zxmc, "js"
			// is bookintroduction, and anything else is bookname. For ("name", "js") on dsj,
			// t_dsj_name_1 is checked against bookname and t_dsj_js_1 against bookintroduction.
			for (String k : f)
				assertEquals(k.equals("gxz") ? "更新：" + o.getString("zxmc") : o.getString(k.equals("js") ? "bookintroduction" : "bookname"),
						text(a, "t_" + kind + "_" + k + n));
			a.findViewById(id(a, kind + n)).performClick();
			// Only the dsj section opens the news page, with the item's bookcode under "newid";
			// every other section opens BookActivity under "bookcode".
			boolean news = kind.equals("dsj");
			is(shadowOf(a).getNextStartedActivity(), news ? NewMsgActivity.class : BookActivity.class,
					news ? "newid" : "bookcode", o.getString("bookcode"));
		}
	}

	/**
	 * A first back press on these screens only shows a toast and keeps the activity open.
	 */
	static void backOnce(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出应用！", lastToast());
		assertFalse(a.isFinishing());
	}

	@Test
	public void homeSectionsBannerAndBack() throws Exception {
		JSONObject home = TwmoaClient.getHomeMsg();
		// The test waits until the first vipdy slot shows its code, which means the vipdy section
		// has been bound from the server's home data.
		String lastCode = home.getJSONArray("vipdy").getJSONObject(0).getString("bookcode");
		MainActivity a = open(MainActivity.class, null);
		until(() -> lastCode.equals(text(a, "code_vipdy_1")));
		// The server's "bltj" section is laid out under the view prefix "bktj".
		slots(a, home, "bltj", "bktj", "n");
		slots(a, home, "dsj", "dsj", "name", "js");
		slots(a, home, "xzsj", "xzsj", "name", "js");
		slots(a, home, "rqzp", "rqzp", "name");
		slots(a, home, "rqph", "rqph", "name", "js");
		slots(a, home, "jrgx", "jrgx", "name", "gxz");
		slots(a, home, "vipdy", "vipdy", "name");
		// banner: one dot per image, the shown one marked; advances every 4.5 s and loops; a tap opens its book
		ViewGroup flow = a.findViewById(R.id.viewflow);
		View dots = a.findViewById(R.id.viewflowindic);
		JSONArray gd = home.getJSONArray("gd");
		// The loop runs gd.length()+1 times, so the last pass checks the wrap: with 3 images,
		// current goes 0, 1, 2, 0.
		for (int i = 0; i <= gd.length(); i++) {
			assertEquals(gd.length(), (int) ReflectionHelpers.getField(dots, "count"));
			// count and current are private fields of the indicator view, read by reflection.
			assertEquals(i % gd.length(), (int) ReflectionHelpers.getField(dots, "current"));
			// Child 0 of the flow is the image currently shown, so a tap must open the book at the
			// current index.
			flow.getChildAt(0).performClick();
			is(shadowOf(a).getNextStartedActivity(), BookActivity.class, "bookcode",
					gd.getJSONObject(i % gd.length()).getString("bookcode"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
		}
		// The back press here must not finish the screen, so the buttons below can still be
		// pressed.
		backOnce(a);
		// Only the prefix is fixed because the screen appends query parameters to this address.
		assertTrue(is(press(a, "onclick_migu"), WebViewActivity.class).getStringExtra("url").startsWith("http://portal.example/member_wadm.html?"));
		is(press(a, "onclick_dy"), WebViewActivity.class, "url", "http://203.0.113.13:12181/apk_server/comic/down.html");
		tabs(a, "onclick_sj", MainActivity_shuji.class, "onclick_find", MainActivity_find.class, "onclick_wode", MainActivity_wd.class,
				"onclick_vip", MainActivity_vip.class);
		// tabs only checks the started screens, so this line checks that leaving through the tabs
		// also closed home.
		assertTrue(a.isFinishing());
	}

	@Test
	public void homeMoreListsAndNews() throws Exception {
		MainActivity a = open(MainActivity.class, null);
		// Triples of onClick suffix, list type code and the title the list screen shows.
		String[] m = { "bktj", "5", "爆款推荐", "xzsj", "7", "新作上架", "rqzp", "8", "人气作品", "rqph", "9", "人气排行", "jrgx", "10",
				"今日更新", "vipdy", "11", "VIP订阅" };
		for (int k = 0; k < m.length; k += 3) {
			MainActivity_gd g = open(MainActivity_gd.class,
					is(press(a, "onclick_" + m[k]), MainActivity_gd.class, "type", m[k + 1], "typename", m[k + 2]));
			assertEquals(m[k + 2], text(g, "t_name"));
			list(g, TwmoaClient.GetGDMsg(m[k + 1]), 1, BookActivity.class, "bookcode");
			// Only the first list's tabs are checked; there onclick_tuijian closes the list
			// instead of starting a screen.
			if (k == 0) tabs(g, "onclick_tuijian", null, "onclick_vip", MainActivity_vip.class);
		}
		MainActivity_dsj d = open(MainActivity_dsj.class, is(press(a, "onclick_dsj"), MainActivity_dsj.class, "type", "6", "typename", "大事件"));
		assertEquals("大事件", text(d, "t_name"));
		// News rows use their bookcode field as the news id passed on to NewMsgActivity.
		Intent in = list(d, TwmoaClient.getnewslist(), 1, NewMsgActivity.class, "newid");
		tabs(d, "onclick_tuijian", null, "onclick_vip", MainActivity_vip.class);
		NewMsgActivity n = open(NewMsgActivity.class, in);
		JSONObject o = TwmoaClient.getnewsmsg(in.getStringExtra("newid"));
		until(() -> text(n, "newtitle").equals(o.optString("newtitle")));
		assertEquals(o.getString("newsource"), text(n, "newsource"));
		assertEquals(o.getString("newdate"), text(n, "newdate"));
		// The server's text must contain "|", so the check on the next line really exercises the
		// replacement of "|" by line breaks.
		assertTrue(o.getString("newcount").contains("|"));
		assertEquals(o.getString("newcount").replace("|", "\n"), text(n, "newcount"));
		ImageView pic = n.findViewById(R.id.newpageurl);
		// The picture loads after the text, so the test waits separately for a drawable on the
		// image view.
		until(() -> pic.getDrawable() != null);
		tabs(n, "onclick_back", null);
	}

	@Test
	public void vipZone() throws Exception {
		JSONObject home = TwmoaClient.getHomeMsg();
		String lastCode = home.getJSONArray("jrgx").getJSONObject(0).getString("bookcode");
		MainActivity_vip v = open(MainActivity_vip.class, is(press(open(MainActivity.class, null), "onclick_vip"), MainActivity_vip.class));
		// The jrgx section is the last one this test checks, so the wait is on its first slot.
		until(() -> lastCode.equals(text(v, "code_jrgx_1")));
		// In the VIP zone every checked section also shows the update line ("gxz").
		slots(v, home, "bltj", "bktj", "n", "gxz");
		slots(v, home, "rqzp", "rqzp", "name", "gxz");
		slots(v, home, "jrgx", "jrgx", "name", "gxz");
		// Same type codes as on home (5, 8, 10), but with the VIP zone's own titles.
		String[] m = { "bktj", "5", "王牌推荐", "rqzp", "8", "VIP新作", "jrgx", "10", "VIP订阅" };
		for (int k = 0; k < m.length; k += 3)
			is(press(v, "onclick_" + m[k]), MainActivity_gd.class, "type", m[k + 1], "typename", m[k + 2]);
		assertTrue(is(press(v, "onclick_migu"), WebViewActivity.class).getStringExtra("url").startsWith("http://portal.example/member_wadm.html?"));
		is(press(v, "onclick_dy"), WebViewActivity.class, "url", "http://203.0.113.13:12181/apk_server/comic/down.html");
		// Unlike on home, onclick_tuijian here starts MainActivity instead of closing the screen.
		tabs(v, "onclick_sj", MainActivity_shuji.class, "onclick_find", MainActivity_find.class, "onclick_wode", MainActivity_wd.class,
				"onclick_tuijian", MainActivity.class);
		assertTrue(v.isFinishing());
	}

	@Test
	public void subscriptionList() throws Exception {
		MainActivity_dy d = open(MainActivity_dy.class, null);
		list(d, TwmoaClient.GetDYMsg(), 2, BookActivity.class, "bookcode");
		// backOnce runs before the tabs, so the subscription screen is still open for them.
		backOnce(d);
		tabs(d, "onclick_vip", MainActivity_vip.class, "onclick_sj", MainActivity_shuji.class, "onclick_find", MainActivity_find.class,
				"onclick_wode", MainActivity_wd.class, "onclick_tuijian", MainActivity.class);
	}

	@Test
	public void findCategoriesAndSearch() throws Exception {
		MainActivity_find f = open(MainActivity_find.class, is(press(open(MainActivity.class, null), "onclick_find"), MainActivity_find.class));
		String[] c = { "rexue", "热血", "gaoxiao", "搞笑", "kehuan", "科幻", "zhanzheng", "战争", "wuxia", "武侠", "aiqing", "爱情", "zhiyu",
				"治愈", "shenghuo", "生活", "zhengtan", "侦探" };
		// Nine categories plus four other cases. Each row holds the onClick suffix, type,
		// typecode, title and the text typed into the name field. Category k/2 gets typecode
		// k/2+1, so "rexue" is "1" and "zhengtan" is "9".
		String[][] cases = new String[c.length / 2 + 4][];
		for (int k = 0; k < c.length; k += 2) cases[k / 2] = new String[] { c[k], "lbcx", "" + (k / 2 + 1), c[k + 1], "" };
		cases[9] = new String[] { "dujiaqianyue", "djqy", "", "独家签约", "" };
		cases[10] = new String[] { "wanjiezuopin", "wjzp", "", "完结作品", "" };
		// Both name searches press the same button, once with a name and once empty.
		cases[11] = new String[] { "foname", "fonam", "9", "查询", "物语2" };
		cases[12] = new String[] { "foname", "fonam", "9", "查询", "" };
		EditText name = f.findViewById(R.id.bookname);
		for (String[] s : cases) {
			// The name field is filled before the press because its text is sent as the "bookname"
			// extra.
			name.setText(s[4]);
			Intent i = is(press(f, "onclick_" + s[0]), MainActivity_find_list.class, "type", s[1], "typecode", s[2], "typename", s[3],
					"bookname", s[4]);
			MainActivity_find_list l = open(MainActivity_find_list.class, i);
			assertEquals(s[3], text(l, "t_name"));
			list(l, TwmoaClient.GetfindMsg(s[1], s[2], s[4]), 0, BookActivity.class, "bookcode");
			// Only the first category (typecode "1") also checks that the back button closes the
			// list.
			if (s[2].equals("1")) tabs(l, "onclick_fanhui", null);
		}
		// The last case searches with an empty name, which returns the whole catalogue of 18
		// books.
		assertEquals(18, last.getCount());
		tabs(f, "onclick_home", null, "onclick_sj", MainActivity_shuji.class, "onclick_wode", MainActivity_wd.class);
	}

	@Test
	public void bookshelfTabs() throws Exception {
		// The bookshelf loads for the saved usercode, so the server is seeded for the same user:
		// two collections and two history entries.
		user().edit().putString("usercode", U).commit();
		TwmoaClient.usercollection(U, "1003");
		TwmoaClient.usercollection(U, "1010");
		TwmoaClient.userreadhistory(U, "1005", "1", "第2话", "4");
		TwmoaClient.userreadhistory(U, "1012", "1", "第3话", "7");
		MainActivity_shuji s = open(MainActivity_shuji.class, is(press(open(MainActivity.class, null), "onclick_sj"), MainActivity_shuji.class));
		TextView sc = s.findViewById(R.id.t_sc), ls = s.findViewById(R.id.t_ls);
		JSONObject col = TwmoaClient.GetLSMsg(U, "sc"), his = TwmoaClient.GetLSMsg(U, "ls");
		assertEquals(2, col.getJSONArray("dy").length());
		// History comes back newest first, so the chapter "第3话" of book 1012 leads the list.
		assertEquals("第3话", his.getJSONArray("dy").getJSONObject(0).getString("chaptercodename"));
		// Two rounds check that switching tabs back and forth keeps working. Each switch brings a
		// new adapter, which list waits for, and the selected tab's text turns white while the
		// other turns 0xff333333.
		for (int k = 0; k < 2; k++) {
			list(s, col, 1, BookActivity.class, "bookcode");
			assertEquals(Color.WHITE, sc.getCurrentTextColor());
			assertEquals(0xff333333, ls.getCurrentTextColor());
			press(s, "onclick_ls");
			// History row 0 opens the reader with pagerPosition taken from the newest entry's
			// innum, "7".
			is(list(s, his, 0, ImagePagerActivity.class, "bookcode"), ImagePagerActivity.class, "pagerPosition", "7");
			assertEquals(Color.WHITE, ls.getCurrentTextColor());
			assertEquals(0xff333333, sc.getCurrentTextColor());
			press(s, "onclick_sc");
		}
		tabs(s, "onclick_home", null, "onclick_find", MainActivity_find.class, "onclick_wode", MainActivity_wd.class);
	}

	@Test
	public void bookshelfRowTapsWhileTabLoadsOrFails() throws Exception {
		user().edit().putString("usercode", U).commit();
		TwmoaClient.usercollection(U, "1003");
		TwmoaClient.userreadhistory(U, "1005", "1", "第2话", "4");
		MainActivity_shuji s = open(MainActivity_shuji.class, null);
		JSONObject col = TwmoaClient.GetLSMsg(U, "sc");
		list(s, col, 0, BookActivity.class, "bookcode");
		// Keeps the collection rows the screen is holding so the adapter can be refilled with them
		// at the end.
		ArrayList<HashMap<String, Object>> sc = s.listItem;
		// a row tapped before the history list arrives is the collection row shown
		press(s, "onclick_ls");
		// Row 0 is still the collection row, so the tap opens book 1003 and not the reader.
		s.scroll_list.performItemClick(null, 0, 0);
		is(shadowOf(s).getNextStartedActivity(), BookActivity.class, "bookcode", "1003");
		list(s, TwmoaClient.GetLSMsg(U, "ls"), 0, ImagePagerActivity.class, "bookcode");
		// the collections request fails: the history rows stay and still open the reader
		GlobalDefine.weburl = "http://127.0.0.1:1/comic/";
		press(s, "onclick_sc");
		AtomicBoolean done = new AtomicBoolean();
		// The serial executor runs its tasks one after another, so once this marker has run, the
		// tasks queued before it (including the collections load) have finished. Idling the main
		// looper then delivers their results.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		until(done::get);
		shadowOf(Looper.getMainLooper()).idle();
		s.scroll_list.performItemClick(null, 0, 0);
		// The history rows stay after the failure: row 0 is book 1005, and it opens the reader at
		// innum "4".
		is(shadowOf(s).getNextStartedActivity(), ImagePagerActivity.class, "bookcode", "1005", "pagerPosition", "4");
		// the adapter refilled with rows of the other type binds them in their own layout
		((ShuJiViewAdapter) s.scroll_list.getAdapter()).refreshData(sc, "sc");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(col.getJSONArray("dy").getJSONObject(0).getString("bookintroduction"),
				((TextView) s.scroll_list.getChildAt(0).findViewById(R.id.t_rqph_js_1)).getText().toString());
	}
}
