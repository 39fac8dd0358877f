package com.zendarel.sdk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class FileUtil {
	/** The asset's text (UTF-8), or null when it cannot be read. */
	public static String readFromAssets(Context context, String name) {
		try (InputStream in = context.getAssets().open(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) out.write(buf, 0, n);
			return out.toString("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/** The text after the last dot, or "" when the name has none. */
	public static String getFileExtensionFromName(String name) {
		int i = name.lastIndexOf('.');
		return i < 0 ? "" : name.substring(i + 1);
	}
}
