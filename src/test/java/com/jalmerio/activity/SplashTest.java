/*
 * Tests of the launcher screen: it saves a default user, waits about 4 s, asks the server for the
 * version, then opens home or offers an update. launch resolves the launcher activity from the
 * manifest and steps the main looper so the version answer arrives before the wait ends. download
 * continues to the update dialog and presses its button, so the download tests can check the saved
 * file, the progress dialog and the Intent that opens the file. The other tests cover no server
 * answer, a failed or chunked download, a back press during the wait, and the widget broadcast.
 */
package com.jalmerio.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;

import com.jalmerio.AppTestBase;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class SplashTest extends AppTestBase {
	private Activity splash;

	/** Starts the manifest's launcher, checks the default user and the 4 s wait, then lets the version check run. */
	private void launch() throws Exception {
		// The launcher is resolved from the manifest rather than named, so the test follows
		// whichever activity the manifest declares.
		Intent launcher = context().getPackageManager().getLaunchIntentForPackage("com.jalmerio");
		String name = context().getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
		splash = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher).setup().get();
		// A fresh start writes the default usercode and password into the user preferences.
		assertEquals("10000000000", user().getString("usercode", null));
		assertEquals("PASSWORD_PLACEHOLDER", user().getString("pwd", null));
		// The clock is moved to just before the 4 s wait ends. The real sleep lets the background
		// version request finish, and idling delivers its result while the screen is still open
		// with no dialog. The last 100 ms then crosses the 4 s mark.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3900));
		Thread.sleep(300);
		shadowOf(getMainLooper()).idle();
		assertFalse(splash.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private void assertHome() {
		until(() -> splash.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sameVersionOpensHome() throws Exception {
		launch();
		assertHome();
		assertNull(lastToast());
	}

	@Test
	public void noAnswerToastsAndOpensHome() throws Exception {
		// With the server stopped the version request fails; the screen shows a toast and still
		// opens home.
		server.stop();
		launch();
		assertHome();
		assertEquals("无法获得版本信息！", lastToast());
	}

	/** Another version: the dialog's button downloads the server's file with progress and opens it. */
	@Test
	public void otherVersionDownloadsAndOpens() throws Exception {
		// A server version different from the app's makes the splash offer an update. External
		// storage is marked mounted so the download can be written there.
		server.version = "1.0.2";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ProgressDialog progress = download(() -> {});
		until(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent open = shadowOf(splash).getNextStartedActivity();
		File file = new File(Environment.getExternalStorageDirectory(), "jydm/jalmerio.apk");
		// The same file is fetched straight from the server to compare against what the download
		// saved.
		byte[] served = new URL(server.baseUrl() + "upload/jalmerio.apk").openStream().readAllBytes();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("application/vnd.android.package-archive", open.getType());
		assertEquals(Uri.fromFile(file), open.getData());
		assertArrayEquals(served, Files.readAllBytes(file.toPath()));
		// The progress maximum is the file length and the progress reaches it, so the length and
		// the byte count both came through.
		assertEquals(served.length, progress.getMax());
		assertEquals(served.length, progress.getProgress());
		assertFalse(progress.isShowing());
		assertFalse(splash.isFinishing());
		assertEquals("文件下载完成,正在打开。", lastToast());
	}

	@Test
	public void failedDownloadToasts() throws Exception {
		server.version = "1.0.2";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The server stops after the dialog shows but before the button is pressed, so the
		// download itself fails.
		ProgressDialog progress = download(server::stop);
		until(() -> "文件读取错误,下载失败。".equals(lastToast()));
		assertFalse(progress.isShowing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	/** A file sent without its length fails with the same toast and closes the progress. */
	@Test
	public void downloadWithoutLengthToasts() throws Exception {
		server.version = "1.0.2";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String chunked = serveChunked("Content-Type", "application/vnd.android.package-archive", new byte[100]);
		// The screen's file address is pointed at a response sent without a length before the
		// button is pressed.
		ProgressDialog progress = download(() -> ((SplashScreenActivity) splash).fileUrl = chunked + "jalmerio.apk");
		until(() -> "文件读取错误,下载失败。".equals(lastToast()));
		assertFalse(progress.isShowing());
	}

	/** A saved login survives the start; back during the wait ends it without opening home. */
	@Test
	public void savedUserKeptAndBackStopsTheStart() throws Exception {
		List<Runnable> tasks = new ArrayList<Runnable>();
		// AsyncTask work is collected instead of run, so the version check cannot start home
		// before back is pressed. It only runs after the wait has passed, and the screen is
		// already finishing by then.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		user().edit().putString("usercode", "13800001111").commit();
		SplashScreenActivity s = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		assertEquals("13800001111", user().getString("usercode", null));
		s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4000));
		tasks.forEach(Runnable::run);
		shadowOf(getMainLooper()).idle();
		assertTrue(s.isFinishing());
		assertNull(shadowOf(s).getNextStartedActivity());
	}

	/** Launches to the "版本更新" dialog, runs beforeClick, presses the button; returns the progress dialog. */
	private ProgressDialog download(Runnable beforeClick) throws Exception {
		launch();
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本更新", shadowOf(dialog).getTitle().toString());
		assertEquals("发现新版本1.0.2,请更新系统！", shadowOf(dialog).getMessage().toString());
		assertFalse(splash.isFinishing());
		beforeClick.run();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		return (ProgressDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void widgetUpdateSetsUpImageLoader() {
		// The loader is destroyed first so the assertion below can only pass if the widget update
		// set it up again.
		ImageLoader.getInstance().destroy();
		assertFalse(ImageLoader.getInstance().isInited());
		context().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage("com.jalmerio")
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 1 }));
		shadowOf(getMainLooper()).idle();
		assertTrue(ImageLoader.getInstance().isInited());
	}
}
