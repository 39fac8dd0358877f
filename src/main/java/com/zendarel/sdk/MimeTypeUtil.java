package com.zendarel.sdk;

import java.net.URLConnection;

public class MimeTypeUtil {
	private static final MimeTypeUtil SINGLETON = new MimeTypeUtil();

	public static MimeTypeUtil getSingleton() {
		return SINGLETON;
	}

	/** The MIME type known for the extension, or null. */
	public String getMimeTypeFromExtension(String ext) {
		return URLConnection.guessContentTypeFromName("f." + ext.toLowerCase());
	}
}
