package com.jalmerio.utils;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Helpers for the WeChat pay request.
 */
public class WxUtil {

	/**
	 * The first IPv4 address of this device that is not loopback, or "127.0.0.1" when it has none.
	 */
	public static String getIPAddress(Context context) {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "127.0.0.1";
	}

	/**
	 * A random 32-character string.
	 */
	public static String genNonceStr() {
		return MD5.getMessageDigest(String.valueOf(new Random().nextLong()).getBytes());
	}

	/**
	 * Joins the entries as key=value pairs with "&", in ascending key order (the order the pay
	 * sign is made over). Values are URL-encoded (UTF-8) when urlEncode; keys are lowercased when
	 * keyToLower.
	 */
	public static String formatUrlMap(Map<String, String> paraMap, boolean urlEncode, boolean keyToLower) {
		StringBuilder buf = new StringBuilder();
		try {
			for (Map.Entry<String, String> item : new TreeMap<String, String>(paraMap).entrySet()) {
				String key = keyToLower ? item.getKey().toLowerCase() : item.getKey();
				String val = urlEncode ? URLEncoder.encode(item.getValue(), "utf-8") : item.getValue();
				if (buf.length() > 0) {
					buf.append("&");
				}
				buf.append(key).append("=").append(val);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return buf.toString();
	}
}
