/*
 * Keeps a device-local ledger of purchased membership units in the "migusdk" shared preferences,
 * storing every list as a JSON string that Gson reads back as maps whose numbers come out as
 * Double. An order moves through three stages. prepareOrder queues it by transactionId,
 * confirmOrder attaches the real orderId and hands it to preInc's per-product pending queue, and
 * commitInc moves the oldest pending entry into the active list through inc. remainAmount totals
 * the unexpired balances, and desc draws them down in list order, logs each draw and marks the
 * product. Each writer reads a whole list, edits it in memory and rewrites the whole string with a
 * synchronous commit.
 */
package com.zendarel.sdk;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RightsRestrict {
	
	/**
	 * The one preference file for this class; every key below lives in it, including per-product
	 * keys built from product ids.
	 */
	public static final String PREFS_NAME = "migusdk";
	
	public static final String PAY_TYPE_WAP_PAY = "wap_pay"; 
	public static final String PAY_TYPE_SDK_PAY = "sdk_pay";
	
	public static final String ORDER_TYPE_DIANBO = "0";
	public static final String ORDER_TYPE_BAOYUE = "1";
			
    /**
     * Opened once in the constructor; each method rereads its list from here instead of caching
     * it.
     */
    private SharedPreferences prefs = null; 
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    private Context context;

	
	/**
	 * Opens the preference file and logs the current active and deduction lists at debug level; no
	 * list is kept in memory.
	 */
	public RightsRestrict(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences(PREFS_NAME, 0);
		
		 String inc_order_list = prefs.getString("inc_order_list", "[]");
		 String desc_order_list = prefs.getString("desc_order_list", "[]");
		
		logger.debug(inc_order_list);
		logger.debug(desc_order_list);
	}
	
	/**
	 * Sums remainAmount over active orders still inside their validity window, e.g. balances 3
	 * (valid) and 5 (expired) give 3; an empty stored list yields 0.
	 */
	public int remainAmount(){
		String inc_order_list = prefs.getString("inc_order_list", "[]");
		List<HashMap<String,Object>> incList = GsonUtil.fromJson(inc_order_list,new TypeToken<List<HashMap<String,Object>>>(){}.getType());
		
		int result = 0;
		Date now = new Date();
		
		for (HashMap<String,Object> order: incList){
			// An order counts only if its endDate parses and now is strictly before it; a date
			// that parses to null, or a moment exactly at endDate, excludes it.
			Date endDate = DateTimeUtil.parseLongFormat((String)order.get("endDate"));
			//没有有效期或超过有效期不计算
			if (endDate == null || !now.before(endDate)) continue;
			// Gson returns JSON numbers as Double, hence the cast before truncating to int.
			result += ((Double)order.get("remainAmount")).intValue();
		}
		return result;
	}
	
	/**
	 * Returns the number saved by setMobile, or an empty string when none was saved.
	 */
	public String getMobile(){
		String mobile = prefs.getString("mobile", "");
		if (!mobile.equals("")){
		}
		return mobile;
	}
	
	public void setMobile(String mobile){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("mobile", mobile);
		editor.commit();
	}

	
	/**
	 * Returns the cached device ID first; otherwise it reads the ID from TelephonyManager only
	 * when READ_PHONE_STATE is granted and caches it, else returns the empty string.
	 */
	public String getIMEI(){
		String IMEI = prefs.getString("imei", "");
		if (!IMEI.equals("")){
			return IMEI;
		}
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			    TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			    IMEI = tm.getDeviceId();
			    // Caching means later calls skip both the permission check and the system lookup.
			    setIMEI(IMEI);
		} 
		
		
		return IMEI;
	}
	
	public void setIMEI(String IMEI){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("imei", IMEI);
		editor.commit();
	}	
	/**
	 * Stores all three values as strings under fixed keys, overwriting any earlier values, e.g.
	 * true and 30 become "true" and "30".
	 */
	public void setMemberParams(String product_code,boolean isAuthController ,int watchNum){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("product_code", product_code);
		editor.putString("is_auth_controller", String.valueOf(isAuthController));
		editor.putString("watch_num", String.valueOf(watchNum));
		editor.commit();
	}
	
	/**
	 * The argument itself is used as the key, so this returns whatever string is stored under that
	 * name, or null when absent.
	 */
	public String getMemberParams(String product_code){
		return prefs.getString(product_code, null);
	}
	
	/**
	 * Stores the pay type under a key equal to the product id; getMemberParam reads it back, or
	 * null if it was never set.
	 */
	public void setMemberParam(String productId,String payType){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(productId, payType);
		editor.commit();
	}
	public String getMemberParam(String productId){
		return prefs.getString(productId, null);
	}

	
	/**
	 * desc sets this boolean to true after a successful deduction for the product; it defaults to
	 * false when unset.
	 */
	public boolean hasRights(String productId){
		return prefs.getBoolean(productId, false);
	}
	/**
	 * 点播预增加会员
	 * @param productId
	 * @param orderType
	 * @param orderId
	 * @param amount
	 * @param startDate
	 * @param endDate
	 */
	public void preInc(String productId,String orderType,String orderId,int amount, String startDate, String endDate){
		
		// Non-positive amounts are dropped so they never reach the pending queue; the entry has no
		// remainAmount until inc adds one on commit.
		if (amount <= 0){
			return;
		}
		HashMap<String,Object> order = new HashMap<String,Object>();
		order.put("orderType", orderType);
		order.put("orderId", orderId);
		order.put("amount", amount);	
		order.put("startDate", startDate);
		order.put("endDate", endDate);
		
		
		// Each product has its own pending queue, keyed by the product id suffix, and new entries
		// go to its end.
		String inc_order_list = prefs.getString("pre_inc_order_list_" + productId, "[]");
		
		List<HashMap<String,Object>> incList = GsonUtil.fromJson(inc_order_list,new TypeToken<List<HashMap<String,Object>>>(){}.getType());
		incList.add(order);
		inc_order_list = GsonUtil.toJson(incList);
		logger.debug(inc_order_list);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pre_inc_order_list_" + productId, inc_order_list);
		editor.commit();
	}
	/**
	 * 提交递增会员数量
	 * @param productId
	 */
	public void commitInc(String productId){
		// Moves only the oldest pending entry into the active list, so call it once per entry and
		// use isWaitForCommitInc to see whether any remain; an empty queue does nothing.
		String inc_order_list = prefs.getString("pre_inc_order_list_" + productId, "[]");
		List<HashMap<String,Object>> incList = GsonUtil.fromJson(inc_order_list,new TypeToken<List<HashMap<String,Object>>>(){}.getType());
		if (incList.size() <= 0){
			return;
		}
		HashMap<String,Object> order = incList.get(0);
		String orderType = (String)order.get("orderType");
		String orderId = (String)order.get("orderId");
		// amount was written as an int but comes back from JSON as a Double.
		int amount = ((Double)order.get("amount")).intValue();
		String startDate = (String)order.get("startDate");
		String endDate = (String)order.get("endDate");
		
		inc(orderType, orderId, amount, startDate, endDate);
		
		// The entry is removed only after inc has committed it, so the pending list is rewritten
		// once the active list already holds the order.
		incList.remove(0);
		
		inc_order_list = GsonUtil.toJson(incList);
		logger.debug(inc_order_list);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pre_inc_order_list_" + productId, inc_order_list);
		editor.commit();
	}
	/**
	 * 是否还没递增会员
	 * @param productId
	 * @return true表示还没递增会员
	 */
	public boolean isWaitForCommitInc(String productId){
		// True while the product's pending queue still holds at least one entry that commitInc has
		// not yet moved.
		String inc_order_list = prefs.getString("pre_inc_order_list_" + productId, "[]");
		List<HashMap<String,Object>> incList = GsonUtil.fromJson(inc_order_list,new TypeToken<List<HashMap<String,Object>>>(){}.getType());
		if (incList.size() > 0){
			return true;
		}
		else{
			return false;
		}
	}	

	/**
	 * 递增会员
	 * @param orderType
	 * @param orderId
	 * @param amount
	 * @param startDate
	 * @param endDate
	 */
	public void inc(String orderType,String orderId,int amount, String startDate, String endDate){
		// remainAmount starts equal to amount; desc later lowers remainAmount while amount keeps
		// the original purchase size.
		HashMap<String,Object> order = new HashMap<String,Object>();
		order.put("orderType", orderType);
		order.put("orderId", orderId);
		order.put("amount", amount);
		order.put("remainAmount", amount);
		order.put("startDate", startDate);
		order.put("endDate", endDate);
		
		
		// Appends to the single active list shared by all products, which remainAmount and desc
		// walk in insertion order.
		String inc_order_list = prefs.getString("inc_order_list", "[]");
		
		List<HashMap<String,Object>> incList = GsonUtil.fromJson(inc_order_list,new TypeToken<List<HashMap<String,Object>>>(){}.getType());
		incList.add(order);
		
		inc_order_list = GsonUtil.toJson(incList);
		logger.debug(inc_order_list);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("inc_order_list", inc_order_list);
		editor.commit();
	}
	
	/**
	 * 递减会员
	 * @param productId
	 * @param amount
	 * @return 是否成功扣减
	 */
	public boolean desc(String productId,int amount){
		// Refuses up front when the unexpired balance is short. Worked case: with balances 3 and 5
		// and amount 4, the first order drops to 0 leaving 1 to take, the second drops to 4, and
		// two log entries record 1 and 0.
		if (amount > remainAmount()){
			return false;
		}
		
		String inc_order_list = prefs.getString("inc_order_list", "[]");
		Type type = new TypeToken<List<HashMap<String,Object>>>(){}.getType();
		List<HashMap<String,Object>> incList = GsonUtil.fromJson(inc_order_list,type);
		
		Date now = new Date();
		
		List<HashMap<String,Object>> descList = new ArrayList<HashMap<String,Object>>();
		
		for (HashMap<String,Object> order: incList){
			Date endDate = DateTimeUtil.parseLongFormat((String)order.get("endDate"));
			String orderId = (String)order.get("orderId");
			// Unlike remainAmount, an order whose endDate parses to null is not skipped here, and
			// one whose endDate equals now is still drawn from.
			if (endDate != null){
				//超过有效期不计算
				if (now.after(endDate)) continue;
			}
			
			int remainAmount = ((Double)order.get("remainAmount")).intValue();

			if (remainAmount >= amount){
				remainAmount -= amount;
				amount = 0;
			}
			else{
				amount -= remainAmount;
				remainAmount = 0;
			}
			// The decoded map is changed in place, so incList carries the new balance when it is
			// rewritten below.
			order.put("remainAmount", remainAmount);
			
			HashMap<String,Object> order1 = new HashMap<String,Object>();
			order1.put("orderId", orderId);
			// Records the amount still left to take after this order, not the order's own balance.
			order1.put("remainAmount",amount);
			order1.put("createDate", DateTimeUtil.getLongFormat(now));
			
			descList.add(order1);
			
			// Stops as soon as the request is covered, leaving later orders untouched.
			if (amount == 0) break;
		}
		
		// Both lists and the product flag go through one editor, so they are committed together.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("inc_order_list", GsonUtil.toJson(incList));
		
		List<HashMap<String,Object>> desc_order_list = GsonUtil.fromJson(prefs.getString("desc_order_list", "[]"),type);
		desc_order_list.addAll(descList);
		editor.putString("desc_order_list", GsonUtil.toJson(desc_order_list));
		
		editor.putBoolean(productId, true);
		
		editor.commit();
		return true;
	}

	/**
	 * 准备订购 
	 * @param orderType DIANBO及BAOYUE
	 * @param transactionId 地址补充的随机实例号，以便到时候根据此来查到orderId
	 * @param amount 
	 * @param startDate
	 * @param endDate
	 */
	public void prepareOrder(String packageName,String orderType,String transactionId,int amount, String startDate, String endDate){
		
		// Queues an order before its orderId is known, keyed by transactionId so confirmOrder can
		// find it; packageName is stored as payCode and later becomes the pending-queue key.
		if (amount <= 0){
			return;
		}
		HashMap<String,Object> order = new HashMap<String,Object>();
		order.put("payCode", packageName);
		order.put("orderType", orderType);
		order.put("transactionId", transactionId);
		order.put("amount", amount);	
		order.put("startDate", startDate);
		order.put("endDate", endDate);
		
		
		String inc_order_list = prefs.getString("prepare_order_list", "[]");
		
		List<HashMap<String,Object>> l = GsonUtil.fromJson(inc_order_list,new TypeToken<List<HashMap<String,Object>>>(){}.getType());
		l.add(order);
		inc_order_list = GsonUtil.toJson(l);
		logger.debug(inc_order_list);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("prepare_order_list", inc_order_list);
		editor.commit();
	}
	/**
	 * 确认订购
	 * @param transactionId
	 * @param orderId
	 * @param result
	 */
	public void confirmOrder(String transactionId,String orderId,boolean result){
		
		// Finds the first prepared entry whose transactionId matches, passes it to preInc with the
		// now-known orderId, then removes it; an empty list or no match leaves everything
		// unchanged.
		String inc_order_list = prefs.getString("prepare_order_list", "[]");
		
		List<HashMap<String,Object>> l = GsonUtil.fromJson(inc_order_list,new TypeToken<List<HashMap<String,Object>>>(){}.getType());
		if (l.size() <= 0){
			return;
		}
		// index stops on the matching position only because the loop breaks there;
		// hasTransactionId tells a match apart from running off the end.
		int index = -1;
		boolean hasTransactionId = false;
		for (HashMap<String,Object> order: l){
			index++;
			String tid = (String)order.get("transactionId");
			
			if (tid.equals(transactionId)){
				hasTransactionId = true;
				break;
			}
		}
		if (!hasTransactionId){
			return;
		}
		HashMap<String,Object> order = l.get(index);
		String payCode = (String)order.get("payCode");
		String orderType = (String)order.get("orderType");
		int amount = ((Double)order.get("amount")).intValue();
		String startDate = (String)order.get("startDate");
		String endDate = (String)order.get("endDate");
		// payCode is passed as the product id, so the entry lands in that pay code's pending
		// queue.
		preInc(payCode,orderType,orderId, amount, startDate, endDate);

		l.remove(index);
		inc_order_list = GsonUtil.toJson(l);
		logger.debug(inc_order_list);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("prepare_order_list", inc_order_list);
		editor.commit();
		
	}
}
