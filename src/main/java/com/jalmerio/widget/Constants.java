/*
 * Holds fixed values for the widget package: a compile-time developer-mode flag, two string keys,
 * and a list of image URLs. The class cannot be instantiated, so callers read its public static
 * fields directly.
 */
package com.jalmerio.widget;

public final class Constants {

	/**
	 * The flag below is a static final boolean set from a literal, so it is a compile-time
	 * constant that is inlined into code reading it; changing it requires recompiling those
	 * readers.
	 */
	public static class Config {
		public static final boolean DEVELOPER_MODE = false;
	}

	/**
	 * Holds two distinct string keys; because each is a public constant, a writer and a reader
	 * that both use the same field are guaranteed to agree on the key text.
	 */
	public static class Extra {
		public static final String IMAGES = "com.nostra13.example.universalimageloader.IMAGES";
		public static final String IMAGE_POSITION = "com.nostra13.example.universalimageloader.IMAGE_POSITION";
	}

	/**
	 * The private constructor blocks creating instances from outside the class.
	 */
	private Constants() {
	}

	/**
	 * Sixty-two image URLs, all on the same host and port and all ending in .jpg. Entries are
	 * grouped by a numbered folder, and each folder n lists files 1 through n in order: folder 1
	 * has one file and folder 11 has eleven. There is no folder 4, so the count is
	 * 1+2+3+5+6+7+8+9+10+11 = 62. Only the array reference is final, so any caller can overwrite
	 * elements at runtime and every later reader sees the change.
	 */
	public static final String[] IMAGES = {
            "http://192.168.1.100:8080/jm/upload/zj/11/7/1/1.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/2/1.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/2/2.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/3/1.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/3/2.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/3/3.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/5/1.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/5/2.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/5/3.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/5/4.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/5/5.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/6/1.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/6/2.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/6/3.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/6/4.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/6/5.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/6/6.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/7/1.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/7/2.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/7/3.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/7/4.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/7/5.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/7/6.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/7/7.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/8/1.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/8/2.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/8/3.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/8/4.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/8/5.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/8/6.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/8/7.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/8/8.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/9/1.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/9/2.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/9/3.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/9/4.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/9/5.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/9/6.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/9/7.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/9/8.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/9/9.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/10/1.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/10/2.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/10/3.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/10/4.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/10/5.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/10/6.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/10/7.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/10/8.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/10/9.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/10/10.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/11/1.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/11/2.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/11/3.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/11/4.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/11/5.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/11/6.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/11/7.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/11/8.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/11/9.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/11/10.jpg",
            "http://192.168.1.100:8080/jm/upload/zj/11/7/11/11.jpg"};
}
