package com.jalmerio.utils;

/**
 * App-wide settings: the preferences file, the backend's address and the on-demand endpoints.
 */
public class GlobalDefine {
	public static final String PREFS_NAME = "jalmerio_user";

	/**
	 * The backend's base address, ending in "/". A setting: the system property
	 * "jalmerio.weburl" sets it, and it points at this machine when none is given.
	 */
	public static String weburl = System.getProperty("jalmerio.weburl", "http://127.0.0.1:8080/comic/");

	// 点播类型：VIP点播 / 购买点播
	public static final String ONVIPDEMANDTYPE = "vip";
	public static final String ONZFDEMANDTYPE = "zf";

	// 点播接口（相对 weburl）：单节 / 剩余全部
	public static final String VIPDBDZ = "UserOndemandMoblieServlet";
	public static final String VIPDBALL = "UserOndemandAllMoblieServlet";
}
