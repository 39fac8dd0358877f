/*
 * Drives the account screens through their real views: register, password reset, both login
 * entries, logout, feedback and the two info pages. Each step is checked through toasts, saved
 * preferences and server state. Helpers click views by their shown text, build the activity the
 * last one started, and fill EditTexts by id. Because network calls finish on background threads,
 * every check after a click waits on a toast or a finishing state instead of asserting at once.
 * The server from the base class supplies the SMS codes and records feedback.
 */
package com.jalmerio.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalmerio.AppTestBase;
import com.jalmerio.R;
import com.jalmerio.client.api.TwmoaClient;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Mine screen, register, forgot password, login screen. */
public class AccountTest extends AppTestBase {
	/**
	 * PHONE starts unregistered and is registered here; SEED is expected to exist already, since
	 * filling it in gives the existing-user toast.
	 */
	static final String PHONE = "13800001111", SEED = "10000000000";

	/** Clicks the view showing this text that carries an onClick. */
	static boolean click(View v, String text) {
		// Only a TextView (Button included) whose text matches exactly and that has a click
		// listener counts; plain labels with the same text are skipped.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.hasOnClickListeners()) {
			return v.performClick();
		}
		// Depth-first search in child order; the first match is clicked and the search stops
		// there.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (click(((ViewGroup) v).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	static void click(Activity a, String text) {
		assertTrue(text, click(a.getWindow().getDecorView(), text));
	}

	/**
	 * Asserts that the last started intent targets c, then builds that activity from it and runs
	 * it to resumed; if nothing was started, i is null and the call throws.
	 */
	static <T extends Activity> T next(Activity from, Class<T> c) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static void set(View root, int id, String s) {
		((EditText) root.findViewById(id)).setText(s);
	}

	static void set(Activity a, int id, String s) {
		set(a.getWindow().getDecorView(), id, s);
	}

	/**
	 * Polls until the latest toast equals t exactly, so an earlier toast with other text never
	 * satisfies it.
	 */
	static void toast(String t) {
		until(() -> t.equals(lastToast()));
	}

	/** The Mine screen as the home screen's tab opens it. */
	static MainActivity_wd wd() {
		// A fresh MainActivity with no intent; the Mine screen is then reached through its 我的 tab
		// label.
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(home, "我的");
		return next(home, MainActivity_wd.class);
	}

	/** Register screen from the Mine screen's login popup: empty fields, existing phone, wrong code, then the code sent. */
	@Test
	public void registerThenLogInFromMinePopup() throws Exception {
		MainActivity_wd wd = wd();
		assertEquals(View.VISIBLE, wd.btn_login.getVisibility());
		assertEquals(View.GONE, wd.btn_logout.getVisibility());
		click(wd, "登录");
		assertTrue(wd.loginWindow.isShowing());
		// The popup's register entry is clicked through its id rather than its text.
		wd.loginWindow.getContentView().findViewById(R.id.l_zhuc).performClick();
		UserZCActivity zc = next(wd, UserZCActivity.class);

		// Empty fields are reported one at a time in a fixed order: phone, then password, then
		// code, each with its own toast.
		click(zc, "注册");
		toast("请先填写手机号码！！");
		set(zc, R.id.t_usercode, SEED);
		click(zc, "注册");
		toast("请先填写密码！！");
		set(zc, R.id.t_pwd, "pw1");
		click(zc, "注册");
		toast("请先填写验证码！！");
		set(zc, R.id.t_yzm, "123");
		// Once all fields are filled, SEED's existing account is what blocks registration.
		click(zc, "注册");
		toast("用户名已存在！");

		set(zc, R.id.t_usercode, PHONE);
		click(zc, "获取验证码");
		toast("请查收短信！！");
		// The SMS code the server issued for PHONE; a null means no code was sent.
		String code = server.code(PHONE);
		assertNotNull(code);
		set(zc, R.id.t_yzm, code.equals("000000") ? "111111" : "000000");
		click(zc, "注册");
		toast("验证码错误！");
		assertFalse(zc.isFinishing());
		set(zc, R.id.t_yzm, code);
		click(zc, "注册");
		until(zc::isFinishing);
		// Registration saves only the phone as usercode, not the password.
		assertEquals(PHONE, user().getString("usercode", ""));
		assertFalse(user().contains("pwd"));

		// the new user buys VIP (test-side: the order is marked paid on the server)
		String rec = TwmoaClient.getinfoMSG(PHONE, "V1", "1", "").getString("recordnumber");
		TwmoaClient.setinfoMSG(rec);
		// Clearing the preferences removes the saved user, so the popup login below starts logged
		// out.
		user().edit().clear().commit();

		View pop = wd.loginWindow.getContentView();
		set(pop, R.id.usercode, PHONE);
		set(pop, R.id.pwd, "bad");
		// A wrong password shows the failure toast, keeps the popup open and saves nothing.
		assertTrue(click(pop, "登录"));
		toast("登录失败！");
		assertTrue(wd.loginWindow.isShowing());
		assertEquals("", user().getString("usercode", ""));
		set(pop, R.id.pwd, "pw1");
		click(pop, "登录");
		until(() -> !wd.loginWindow.isShowing());
		assertEquals(PHONE, user().getString("usercode", ""));
		assertFalse(user().contains("pwd"));
		assertEquals(View.GONE, wd.btn_login.getVisibility());
		assertEquals(View.VISIBLE, wd.btn_logout.getVisibility());
		// After login the Mine screen loads VIP data: a quota of 30, the opened label, and an
		// expiry 30 days from today in ISO yyyy-MM-dd form.
		until(() -> "30".equals(wd.zhangjie.getText().toString()));
		assertEquals("已开通", wd.kaitong.getText().toString());
		assertEquals(LocalDate.now().plusDays(30).toString(), wd.shijian.getText().toString());

		// Logging out leaves usercode and pwd stored as empty strings, since the default x is not
		// returned, and finishes the Mine screen.
		click(wd, "退出登录");
		assertEquals("", user().getString("usercode", "x"));
		assertEquals("", user().getString("pwd", "x"));
		assertTrue(wd.isFinishing());
	}

	/** Forgot password from the popup's entry, then the login screen from a book's login popup. */
	@Test
	public void changePasswordThenLoginScreen() {
		MainActivity_wd wd = wd();
		click(wd, "登录");
		// The forgot-password entry is reached by id from the same login popup.
		wd.loginWindow.getContentView().findViewById(R.id.l_wjmm).performClick();
		WJMMActivity w = next(wd, WJMMActivity.class);

		// The reset screen checks empty fields in the same order as register, and only then looks
		// the phone up.
		click(w, "提交");
		toast("请先填写手机号码！！");
		set(w, R.id.t_usercode, PHONE);
		click(w, "提交");
		toast("请先填密码！！");
		set(w, R.id.t_pwd, "newpw");
		click(w, "提交");
		toast("请先填写验证码！！");
		set(w, R.id.t_yzm, "123456");
		click(w, "提交");
		toast("用户名不存在！");

		set(w, R.id.t_usercode, SEED);
		click(w, "获取验证码");
		toast("请查收短信！！");
		String code = server.code(SEED);
		set(w, R.id.t_yzm, code.equals("000000") ? "111111" : "000000");
		click(w, "提交");
		toast("验证码错误！");
		set(w, R.id.t_yzm, code);
		click(w, "提交");
		toast("密码修改该成功！");
		until(w::isFinishing);

		// no saved user: collecting a book shows LoginPopupWindow, whose login entry opens LoginActivity
		Intent i = new Intent(context(), BookActivity.class).putExtra("bookcode", "1001");
		BookActivity book = Robolectric.buildActivity(BookActivity.class, i).setup().get();
		// onclick_sc is called directly with the collect icon as its view.
		book.onclick_sc(book.findViewById(R.id.i_shoucang));
		assertTrue(book.loginWindow.isShowing());
		assertTrue(click(book.loginWindow.getContentView(), "登录"));
		LoginActivity login = next(book, LoginActivity.class);

		set(login, R.id.usercode, SEED);
		set(login, R.id.pwd, "PASSWORD_PLACEHOLDER");
		click(login, "登录");
		toast("用户名或密码错误！");
		assertFalse(login.isFinishing());
		set(login, R.id.pwd, "newpw");
		click(login, "登录");
		until(login::isFinishing);
		// LoginActivity returns RESULT_OK to its caller and, like registration, saves only the
		// usercode.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(SEED, user().getString("usercode", ""));
		assertFalse(user().contains("pwd"));
	}

	/** With no server, logging in and changing the password toast their failure and the screens stay. */
	@Test
	public void noServerToastsFailures() {
		// Stopping the server before any screen is built makes the login and password-change
		// requests fail.
		server.stop();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		set(login, R.id.usercode, SEED);
		set(login, R.id.pwd, "x");
		click(login, "登录");
		toast("登录失败！");
		assertFalse(login.isFinishing());
		WJMMActivity w = Robolectric.buildActivity(WJMMActivity.class).setup().get();
		set(w, R.id.t_usercode, SEED);
		set(w, R.id.t_pwd, "x");
		set(w, R.id.t_yzm, "1");
		click(w, "提交");
		toast("密码修改失败！");
		assertFalse(w.isFinishing());
	}

	/** Feedback reaches the server; agreement and about pages open. */
	@Test
	public void feedbackAndPages() {
		MainActivity_wd wd = wd();
		click(wd, "反馈意见");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("页面太慢了");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		toast("反馈成功！");
		// The server records feedback texts in order, and exactly one entry is expected.
		assertEquals("[页面太慢了]", server.feedback().toString());

		// The agreement page only needs some text; the about page's text must begin with its
		// title.
		click(wd, "用户协议");
		Activity a = next(wd, UserAgreementActivity.class);
		assertTrue(((TextView) a.findViewById(R.id.text)).getText().length() > 0);
		click(wd, "关于我们");
		a = next(wd, GywmActivity.class);
		assertTrue(((TextView) a.findViewById(R.id.text)).getText().toString().startsWith("关于我们"));
	}
}
