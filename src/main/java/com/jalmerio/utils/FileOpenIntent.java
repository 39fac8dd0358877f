/*
 * Picks a MIME type from a path's extension and wraps the path in a view intent.
 */
package com.jalmerio.utils;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;

/**
 * Builds the view intent for a downloaded file, with the MIME type taken from its extension.
 */
public class FileOpenIntent {

	public static Intent openFile(String filePath) {
		String end = filePath.substring(filePath.lastIndexOf(".") + 1).toLowerCase();
		String type = "*/*";
		if ("apk".equals(end)) {
			type = "application/vnd.android.package-archive";
		} else if (Arrays.asList("jpg", "jpeg", "png", "gif", "bmp").contains(end)) {
			type = "image/*";
		} else if (Arrays.asList("mp3", "wav", "amr", "ogg", "m4a", "mid").contains(end)) {
			type = "audio/*";
		} else if (Arrays.asList("mp4", "3gp", "avi", "mkv", "rmvb", "wmv").contains(end)) {
			type = "video/*";
		} else if (Arrays.asList("txt", "log", "xml", "htm", "html").contains(end)) {
			type = "text/*";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Lets the intent be started from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(filePath)), type);
		return intent;
	}
}
