/*
 * Downloads a file from a URL into a local directory on a background thread, shows progress while
 * it runs, then opens the saved file with an intent from FileOpenIntent. The worker thread calls
 * down_file, which reports each stage as an integer code through sendMsg to handler. The handler
 * sets up or advances the ProgressDialog (and progressBar/progressText when set), shows a Toast on
 * failure, and starts the viewing activity on completion. The worker and the handler share
 * fileSize, downLoadFileSize, filename and sdcardurl; the worker writes them before it sends each
 * message.
 */
package com.jalmerio.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;

public class VersionUpdate {
	private Context context;
	ProgressDialog progressDialog;
	int downLoadFileSize;
	String filename;
	String fileNa;
	String fileEx;
	int fileSize;
	private String url;
	private boolean finished = false;
	private String sdcardurl;

	private ProgressBar progressBar;
	private TextView progressText;
	Intent intent;
	FileOpenIntent openFile;

	public VersionUpdate(Context context) {
		this.context = context;
	}
			
	/**
	 * Shows the dialog first, then starts the worker only when external storage is mounted;
	 * otherwise the dialog is dismissed and a Toast is shown instead.
	 */
	public boolean DownloadFoProgressDialog(String url,String sdcardurl){
		finished = false;
		this.url = url;
		this.sdcardurl = sdcardurl;
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("下载中...");
		progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
		progressDialog.setCancelable(true);			

		progressDialog.show();

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			new Thread() {
				public void run() {
					try {
						Looper.prepare();
						down_file(url,sdcardurl);
						finished = true;
					} catch (ClientProtocolException e) {
						if (progressDialog != null){progressDialog.dismiss();}
						sendMsg(-2);
						e.printStackTrace();
					} catch (IOException e) {
						if (progressDialog != null){progressDialog.dismiss();}						
						sendMsg(-3);
						e.printStackTrace();
					}
				}
			}.start();
		} else {
			if (progressDialog != null){progressDialog.dismiss();}			
			Toast.makeText(context, "没有SD卡,文件下载失败。",Toast.LENGTH_LONG).show();
		}
		return finished;
	}

	/**
	 * The output path is sdcardurl concatenated directly with filename, so sdcardurl needs a
	 * trailing separator.
	 */
	public void down_file(String url,String sdcardurl) throws IOException {
		
		File path = new File(sdcardurl);
		if (!path.exists()) { 
		   path.mkdirs();
		}
		
		filename = url.substring(url.lastIndexOf("/") + 1);	
		
		// Only the last path segment is encoded, and the "+" URLEncoder produces for spaces
		// becomes "%20". Example: ".../dir/my file.apk" becomes ".../dir/my%20file.apk".
		String newURLStr = url.substring(0, url.lastIndexOf("/") + 1) + URLEncoder.encode(filename, "utf-8").replace("+", "%20");
		
		URL myURL = new URL(newURLStr);
		URLConnection conn = myURL.openConnection();
		conn.connect();
		InputStream is = conn.getInputStream();
		this.fileSize = conn.getContentLength();

		// getContentLength gives -1 when the length is unknown. Aborting here keeps fileSize
		// positive, so the percentage division in handler never divides by zero.
		if (this.fileSize <= 0)	throw new IOException("无法获知文件大小 ");

		if (is == null)	throw new IOException("连接失败");

		FileOutputStream fos = new FileOutputStream(sdcardurl+filename);
		int ch = 0;
		byte[] buffer = new byte[1024];

		this.downLoadFileSize = 0;
		// Code 0 sets the maximum, then each chunk sends code 1 with the running byte count.
		sendMsg(0);
		while ((ch = is.read(buffer)) != -1) {
			fos.write(buffer,0,ch);
			this.downLoadFileSize += ch;
			sendMsg(1);
		}
		fos.close();
		sendMsg(2);
		try {
			is.close();
		} catch (Exception ex) {
			sendMsg(-1);
			Log.e("tag", "下载失败" + ex.getMessage(), ex);
		}
	}
	
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs VersionUpdate, so
	 * construction must happen on a thread with a Looper for the UI updates to run there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					if (progressBar != null) {progressBar.setMax(fileSize);}
					if (progressDialog != null) {progressDialog.setMax(fileSize);}
					// falls through to update the progress
				case 1:
					if (progressBar != null) {
						progressBar.setProgress(downLoadFileSize);
						// Multiplies before dividing so the integer result keeps whole percents.
						// Example: 512 of 2048 bytes gives 51200 / 2048 = 25.
						int result = downLoadFileSize * 100 / fileSize;
						progressText.setText(result + "%");			
					}
					if (progressDialog != null) progressDialog.setProgress(downLoadFileSize);
					break;
				case 2:
					Toast.makeText(context, "文件下载完成,正在打开。",Toast.LENGTH_SHORT).show();
					if (progressDialog != null){progressDialog.dismiss();}
		            intent = FileOpenIntent.openFile(sdcardurl+filename);
		            context.startActivity(intent);	
					break;
				case -1:
					Toast.makeText(context, "文件下载失败。",
							Toast.LENGTH_LONG).show();
					break;
				case -2:
					Toast.makeText(context, "网络异常,文件下载失败。",
							Toast.LENGTH_LONG).show();
					break;
				case -3:
					Toast.makeText(context, "文件读取错误,下载失败。",
							Toast.LENGTH_LONG).show();					
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
}
