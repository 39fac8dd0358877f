/*
 * Wraps each backend call as a form POST of name/value pairs to weburl plus an endpoint name, then
 * turns the reply text into a JSONObject. All methods except getVersion and unifiedorder go
 * through post, which builds the pairs and hands the reply to json. getVersion fetches a full URL
 * with GET, and unifiedorder posts but returns the raw text unchecked. GlobalDefine.weburl is read
 * again on every call, so changing it affects the next request.
 */
package com.jalmerio.client.api;

import com.jalmerio.utils.GlobalDefine;
import com.jalmerio.utils.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台接口：每个调用把参数以表单 POST 到 GlobalDefine.weburl 下的接口，返回其 JSON。
 * 答复不是 JSON 对象时抛出 JSONException（调用方捕获异常）。
 */
public class TwmoaClient {

	/** 把 名,值,名,值... POST 到 weburl + servlet 并解析答复 */
	private static JSONObject post(String servlet, String... kv) throws JSONException {
		// kv is read two at a time as name then value, so it must hold an even count;
		// post("Login", "usercode", u, "pwd", p) yields usercode=u and pwd=p, while an odd count
		// makes kv[i + 1] run past the end.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < kv.length; i += 2) {
			params.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		}
		return json(HttpUtil.doPost(GlobalDefine.weburl + servlet, params));
	}

	private static JSONObject json(String text) throws JSONException {
		// Any reply that utils.getJSONType does not class as an object ends as a JSONException
		// carrying the text, instead of being parsed.
		if (utils.getJSONType(text) != utils.JSON_TYPE.JSON_TYPE_OBJECT) {
			throw new JSONException("not a JSON object: " + text);
		}
		return new JSONObject(text);
	}

	// 版本信息（url 为完整地址）
	public static JSONObject getVersion(String url) throws JSONException {
		// url is used as given, not joined to weburl, and is fetched with GET.
		return json(HttpUtil.dohttpget(url));
	}

	// 首页
	public static JSONObject getHomeMsg() throws JSONException {
		// Endpoints without arguments post an empty form.
		return post("getHomeMsg");
	}

	// 订阅列表
	public static JSONObject GetDYMsg() throws JSONException {
		return post("GetDYMsg");
	}

	// 更多栏目（type 5..11）
	public static JSONObject GetGDMsg(String type) throws JSONException {
		return post("GetGDMsg", "type", type);
	}

	// 发现：djqy | wjzp | lbcx(typecode) | fonam(bookname)
	public static JSONObject GetfindMsg(String type, String typecode, String bookname) throws JSONException {
		// All three fields are sent whatever the type.
		return post("GetfindMsg", "type", type, "typecode", typecode, "bookname", bookname);
	}

	// 大事件列表
	public static JSONObject getnewslist() throws JSONException {
		return post("getnewslist");
	}

	// 书架：sc 收藏 | ls 历史
	public static JSONObject GetLSMsg(String uscode, String type) throws JSONException {
		return post("GetLSMsg", "uscode", uscode, "type", type);
	}

	// 新闻详情
	public static JSONObject getnewsmsg(String newid) throws JSONException {
		return post("getnewsmsg", "newid", newid);
	}

	// 书信息及章节
	public static JSONObject getBookchapterMsgToMobile(String bookcode, String uscode) throws JSONException {
		return post("getBookchapterMsgToMobile", "bookcode", bookcode, "uscode", uscode);
	}

	// 章节页面地址
	public static JSONObject Getchapterurl(String bookcode, String uscode) throws JSONException {
		return post("Getchapterurl", "bookcode", bookcode, "uscode", uscode);
	}

	// 用户VIP余量及本书未购章节
	public static JSONObject GetBookAndUserVipMsg(String uscode, String bookcode) throws JSONException {
		return post("GetBookAndUserVipMsg", "uscode", uscode, "bookcode", bookcode);
	}

	// VIP点播单节（url 为相对 weburl 的接口名）
	public static JSONObject UserOndemandMoblieServlet(String url, String uscode, String bookcode, String chaptercode,
			String type) throws JSONException {
		// url names the endpoint; GlobalDefine.VIPDBDZ, for example, gives weburl +
		// "UserOndemandMoblieServlet".
		return post(url, "uscode", uscode, "bookcode", bookcode, "chaptercode", chaptercode, "type", type);
	}

	// VIP点播剩余全部（chaptercodes 以逗号分隔）
	public static JSONObject UserOndemandAllMoblieServlet(String url, String uscode, String bookcode,
			String chaptercodes, String type) throws JSONException {
		// The joined chapter codes go under the same field name, chaptercode, as the
		// single-chapter call.
		return post(url, "uscode", uscode, "bookcode", bookcode, "chaptercode", chaptercodes, "type", type);
	}

	// 登录
	public static JSONObject Login(String usercode, String pwd) throws JSONException {
		return post("Login", "usercode", usercode, "pwd", pwd);
	}

	// 个人信息
	public static JSONObject MyMsgServlet(String uscode) throws JSONException {
		return post("MyMsgServlet", "uscode", uscode);
	}

	// 获取验证码
	public static JSONObject getyzm(String phone) throws JSONException {
		return post("getyzm", "phone", phone);
	}

	// 注册
	public static JSONObject userZC(String usercode, String username, String pwd, String userphone, String useremail,
			String yzm) throws JSONException {
		return post("userZC", "usercode", usercode, "username", username, "pwd", pwd, "userphone", userphone,
				"useremail", useremail, "yzm", yzm);
	}

	// 修改密码
	public static JSONObject userxgmm(String usercode, String pwd, String yzm) throws JSONException {
		return post("userxgmm", "usercode", usercode, "pwd", pwd, "yzm", yzm);
	}

	// 收藏
	public static JSONObject usercollection(String uscode, String bookcode) throws JSONException {
		return post("usercollection", "uscode", uscode, "bookcode", bookcode);
	}

	// 订阅
	public static JSONObject userdys(String uscode, String bookcode) throws JSONException {
		return post("userdys", "uscode", uscode, "bookcode", bookcode);
	}

	// 阅读记录：读到的章节名与页位置
	public static JSONObject userreadhistory(String uscode, String bookcode, String type, String chaptername,
			String position) throws JSONException {
		return post("userreadhistory", "uscode", uscode, "bookcode", bookcode, "type", type, "chaptername",
				chaptername, "position", position);
	}

	// VIP套餐
	public static JSONObject getVipMSG() throws JSONException {
		return post("getVipMSG");
	}

	// VIP订单
	public static JSONObject getinfoMSG(String uscode, String vipcode, String channel, String ip)
			throws JSONException {
		return post("getinfoMSG", "uscode", uscode, "vipcode", vipcode, "channel", channel, "ip", ip);
	}

	// 章节订单：dz 单章 | sy 剩余章节
	public static JSONObject getinfoMSGZJ(String type, String uscode, String bookcode, String chaptercode,
			String price, String channel, String ip) throws JSONException {
		return post("getinfoMSGZJ", "type", type, "uscode", uscode, "bookcode", bookcode, "chaptercode", chaptercode,
				"price", price, "channel", channel, "ip", ip);
	}

	// 订单已支付
	public static JSONObject setinfoMSG(String recordnumber) throws JSONException {
		return post("setinfoMSG", "recordnumber", recordnumber);
	}

	// 意见反馈
	public static JSONObject feedback(String uscode, String content) throws JSONException {
		return post("feedback", "uscode", uscode, "content", content);
	}

	// 微信统一下单，返回 xml 文本
	public static String unifiedorder(String msg) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("msg", msg));
		// Bypasses json, so the reply text is returned as it arrives and this method declares no
		// JSONException.
		return HttpUtil.doPost(GlobalDefine.weburl + "unifiedorder", params);
	}
}
