/*
 * Lets the user buy one chapter, or the remaining chapters of a book, through one of three payment
 * channels, and returns RESULT_OK to the caller once a payment is confirmed. onCreate reads the
 * chapter code, price, type and book code from the launching intent's "bundle" extra, and reads
 * the user code from shared preferences. The onclick_ handlers only move the highlight and set
 * paymentchannel. tijiao_onclick starts an order task; on an "ok" reply it stores recordnumber and
 * hands the returned msg to the chosen SDK. Alipay and MiguSdk results come back through mHandler,
 * which reports success with setinfoMSG, while the static methodB acts on a result code passed as
 * text.
 */
package com.jalmerio.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.jalmerio.R;
import com.jalmerio.client.api.TwmoaClient;
import com.jalmerio.utils.CustomProgressDialog;
import com.jalmerio.utils.GlobalDefine;
import com.jalmerio.utils.MD5;
import com.jalmerio.utils.PayResult;
import com.jalmerio.utils.WxUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zendarel.sdk.api.MiguSdk;
import com.zendarel.sdk.api.PayCallBack;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class ZJzfActivity extends Activity{
	 /**
	  * Set in onCreate so that the static methodB can reach the activity. It is never cleared, so
	  * it refers to the most recently created instance.
	  */
	 public static ZJzfActivity instance=null;
	 Context context;
	 LinearLayout l_zfzfb,l_zfwx,l_zfmgdm;
	 TextView t_name,t_jage;
	 /**
	  * uscode comes from preferences and the other four come from the intent bundle. All five are
	  * passed, in the order shown in tijiao_onclick, as the first task parameters.
	  */
	 String uscode="",chaptercode="", chapterprice="", bookcode="",type="";
	 /**
	  * Shared by every task. startProgressDialog creates it lazily and stopProgressDialog sets it
	  * back to null.
	  */
	 private CustomProgressDialog progressDialog = null;
	 
	 /**
	  * Created only in getinfowxMSG.onPostExecute, just before WxPrepayTask starts, so it exists
	  * by the time WxPrepayTask uses it.
	  */
	 private IWXAPI api;
	 /**
	  * Defaults to "1", so submitting without tapping any option uses the first channel.
	  */
	 String paymentchannel="1";//1 支付宝,2 微信,3咪咕多媒体
	 /**
	  * Set from the order reply by each order task. After a reported success, setinfoMSG sends it
	  * back to the server.
	  */
	 String recordnumber="";
		@Override
		  protected void onCreate(Bundle savedInstanceState) {
		   super.onCreate(savedInstanceState);
		   this.setContentView(R.layout.activity_zjzf);
		   instance=this;
		   // Runs before the bundle is read. uscode stays "" if no user code was ever saved.
		   LoadUserDate();
		   context=ZJzfActivity.this;
		   
		   Intent intent = getIntent(); 
		   // The launching intent is expected to carry a "bundle" extra. Any key missing from it
		   // leaves the matching field null.
		   Bundle b = intent.getBundleExtra("bundle");
		   chaptercode=b.getString("chaptercode");
		   chapterprice=b.getString("chapterprice");
		   type=b.getString("type");
		   bookcode=b.getString("bookcode");
		   
		  l_zfzfb= (LinearLayout)findViewById(R.id.l_zfzfb);
		  l_zfwx= (LinearLayout)findViewById(R.id.l_zfwx);
		  l_zfmgdm= (LinearLayout)findViewById(R.id.l_zfmgdm);
		  t_name = (TextView)findViewById(R.id.t_name);
		  t_jage = (TextView)findViewById(R.id.t_jage);
		  
		  // A type of "dz" shows the single-chapter title. Any other value, including null, shows
		  // the remaining-chapters title.
		  if("dz".equals(type))
		  {
			  t_name.setText("单章购买");
		  }
		  else
		  {
			  t_name.setText("购买剩余章节");
		  }
		  t_jage.setText(chapterprice);
		  
		 }
	 
	 /**
	  * Each of the three handlers marks its own row with check_true, clears the other two rows and
	  * records its channel code. Nothing is sent until tijiao_onclick.
	  */
	 public void onclick_zfb(View v)
	 {
		 l_zfzfb.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.check_true));
		 l_zfwx.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.check_false));
		 l_zfmgdm.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.check_false));
		 
		 paymentchannel="1";
	 }
	 public void onclick_wx(View v)
	 {
		 l_zfzfb.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.check_false));
		 l_zfwx.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.check_true));
		 l_zfmgdm.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.check_false));
		 
		 paymentchannel="2";
	 }
	 public void onclick_mgdm(View v)
	 {
		 l_zfzfb.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.check_false));
		 l_zfwx.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.check_false));
		 l_zfmgdm.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.check_true));
		 
		 paymentchannel="3";
	 }
		/**
		 * 读取用户信息
		 */
		private void LoadUserDate() {
			// 获取key为NAME的SharedPreferences
			SharedPreferences UserDate = this.getSharedPreferences(
					GlobalDefine.PREFS_NAME, Activity.MODE_PRIVATE);
			// Returns "" when no user code is saved, and that empty value is sent to the server
			// unchanged.
			uscode = UserDate.getString("usercode", "");
		}
		public void tijiao_onclick(View v)
		{
			// The three checks are separate ifs, but paymentchannel holds one value, so one tap
			// starts exactly one task. The seventh parameter is the client IP for WeChat and ""
			// for the other channels.
			if("1".equals(paymentchannel))
			{
				//支付宝支付
				new getinfoMSG().execute(new String[] { 
						type, uscode, bookcode, chaptercode,chapterprice,paymentchannel,""
				});
			}
			if("2".equals(paymentchannel))
			{
				String IPAddress=WxUtil.getIPAddress(context);
				//微信支付
				new getinfowxMSG().execute(new String[] { 
						type, uscode, bookcode, chaptercode,chapterprice,paymentchannel,IPAddress
				});
			}
			if("3".equals(paymentchannel))
			{
				//多媒体
				new GetPayInfoMsg().execute(new String[] { 
						type, uscode, bookcode, chaptercode,chapterprice,paymentchannel,""
				});
			}

		}
		
		/**
		 * Second step of the WeChat flow: it sends the order msg from getinfowxMSG to
		 * TwmoaClient.unifiedorder and turns the XML reply into a PayReq for the WeChat app.
		 */
		private class WxPrepayTask extends AsyncTask<String, Integer, String> {

			@Override
			protected String doInBackground(String... params) {
				try {
					// Any exception is printed and null is returned, which onPostExecute reports
					// as a server request error.
					return TwmoaClient.unifiedorder(params[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null; 
			}
			protected void onPreExecute()
			{
				// getinfowxMSG dismissed its dialog before starting this task, so this call builds
				// a new dialog with this message.
				startProgressDialog("支付启动中..");
			}
		 
			protected void onPostExecute(String result)
			{
				try {
			 
					if (result != null && result.length() > 0) {
						// Removes the CDATA markers so that XML.toJSONObject gives plain text
						// values, e.g. <prepay_id><![CDATA[abc]]></prepay_id> becomes
						// "prepay_id":"abc".
						result=result.replaceAll("<!\\[CDATA\\[", "");
						result=result.replaceAll("\\]\\]>", "");
						JSONObject resultJson=null;
						try {
							resultJson = XML.toJSONObject(result);
						} catch (JSONException e) {
							Log.e("JSON exception", e.getMessage());
							e.printStackTrace();
						}
						Map<String,String> XMLMap = new HashMap<String,String>(); 
						// A reply containing a retcode key is treated as an error. Otherwise the
						// fields are read from under the root "xml" element.
						if(resultJson!=null && !resultJson.has("retcode")){
							JSONObject receipt = (JSONObject) resultJson.get("xml");
							PayReq req = new PayReq();
							req.appId = "YOUR_WX_APP_ID";
							req.partnerId = "YOUR_WX_PARTNER_ID";
							req.prepayId = receipt.getString("prepay_id");
							req.nonceStr = WxUtil.genNonceStr();
							req.packageValue = "Sign=WXPay";
							// Converts milliseconds to whole seconds, e.g. 1234567890123 becomes
							// "1234567890".
							req.timeStamp = ""+Calendar.getInstance().getTimeInMillis()/1000L;
							// The map repeats the request fields under their lowercase signing
							// names. The string produced by formatUrlMap is digested with MD5, so
							// the sign covers the same values that go into req.
							XMLMap.put("appid", "YOUR_WX_APP_ID");
							XMLMap.put("partnerid", "YOUR_WX_PARTNER_ID");
							XMLMap.put("prepayid", req.prepayId);
							XMLMap.put("package", "Sign=WXPay");
							XMLMap.put("noncestr", req.nonceStr);
							XMLMap.put("timestamp", req.timeStamp);
							req.sign =MD5.getMessageDigest(WxUtil.formatUrlMap(XMLMap, false, false).getBytes());
			  
							Toast.makeText(ZJzfActivity.this, "正常调起支付", Toast.LENGTH_SHORT).show();
			  
							// The app id is registered with api before the request is sent.
							api.registerApp("YOUR_WX_APP_ID");
							api.sendReq(req);
						}else{
							Log.d("PAY_GET", "返回错误"+resultJson.getString("retmsg"));
							Toast.makeText(ZJzfActivity.this, "返回错误"+resultJson.getString("retmsg"), Toast.LENGTH_SHORT).show();
						}
					}else{
						Log.d("PAY_GET", "服务器请求错误");
						Toast.makeText(ZJzfActivity.this, "服务器请求错误", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sits after the outer catch, so the dialog is dismissed whichever branch ran.
				stopProgressDialog();
			}
		 
			@Override
			protected void onCancelled() {
			}
		}
	 
	    /**
	     * 微信支付，得到支付信息
	     */
			private class getinfowxMSG extends AsyncTask<String, Integer, JSONObject> {
	 
			    /**
			     * First step of the WeChat flow: it requests an order from
			     * TwmoaClient.getinfoMSGZJ with the seven parameters from tijiao_onclick. It
			     * returns null on any exception.
			     */
			    @Override
			    protected JSONObject doInBackground(String... params) {
			        try {
			            // 调用client中的方法获取结果
			    		return TwmoaClient.getinfoMSGZJ(params[0],params[1],params[2],params[3],params[4],params[5],params[6]);
			        } catch (Exception e) {
			            e.printStackTrace();
			        }
			        return null;
			    }
			    @Override
				protected void onPreExecute()
				{
			    	startProgressDialog("生成订单..");
				}
			    @Override
			    protected void onPostExecute(JSONObject result) {
			    	// Dismissed before the reply is checked, so WxPrepayTask's onPreExecute can
			    	// create and show its own dialog.
			    	stopProgressDialog();
			        try {
			            // A "type" of "ok" means the order exists. "msg" is then passed to
			            // WxPrepayTask, and "recordnumber" identifies the order for setinfoMSG.
			            // Any other type shows a generic failure toast.
			            if ("ok".equals(result.getString("type"))) {
			            	String msg=result.getString("msg");
			            	recordnumber=result.getString("recordnumber");
			            	
			        		api=WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");
			        		
			        		new WxPrepayTask().execute(new String[] { 
			        		         msg 
			        		 });
			            }
			            else
			            {
			            	String msg=result.getString("msg");
			            	Toast.makeText(context, "订单生产失败,请稍后再试！", Toast.LENGTH_SHORT).show();
			            }
			        } catch (Exception e1) {
			            e1.printStackTrace();
			        }
			    }
	 
			    @Override
			    protected void onCancelled() {
			    }
			}
	//支付宝获取信息
			private class getinfoMSG extends AsyncTask<String, Integer, JSONObject> {
				 
			    /**
			     * The Alipay order request has the same shape as the WeChat one and returns null
			     * on any exception.
			     */
			    @Override
			    protected JSONObject doInBackground(String... params) {
			        try {
			            // 调用client中的方法获取结果
			    		return TwmoaClient.getinfoMSGZJ(params[0],params[1],params[2],params[3],params[4],params[5],params[6]);
			        } catch (Exception e) {
			            e.printStackTrace();
			        }
			        return null;
			    }
			    @Override
				protected void onPreExecute()
				{
			    	startProgressDialog("生成订单..");
				}
			  
			    @Override
			    protected void onPostExecute(JSONObject result) {
			    	try{
				        if ("ok".equals(result.getString("type"))) {
				        	String msg=result.getString("msg");
				        	recordnumber=result.getString("recordnumber");
		
				        	// Copied into a final local so that the anonymous Runnable can capture
				        	// it.
				        	final String msg2=msg;
				        	
				        	Runnable payRunnable  = new Runnable() {
								
								@Override
								public void run() {
									// 构造PayTask 对象
									PayTask alipay = new PayTask(ZJzfActivity.this);
									// 调用支付接口，获取支付结果
									Map<String, String> result = alipay.payV2(msg2, true);
									Log.i("msp", result.toString());
									
									// The result map goes to mHandler, so the toast and the
									// follow-up task run on the main thread and not on payThread.
									Message msg = new Message();
									msg.what = SDK_PAY_FLAG;
									msg.obj = result;
									mHandler.sendMessage(msg);
								}
							};
							 
							// 必须异步调用
							Thread payThread  = new Thread(payRunnable );
							payThread.start();
				        }
				        else
				        {
				        	String msg=result.getString("msg");
				        	Toast.makeText(context, "订单生产失败,请稍后再试！", Toast.LENGTH_SHORT).show();
				        }
						// Runs as soon as the thread starts or the failure toast is shown, not
						// when the payment ends.
						stopProgressDialog();
			    	}
			    	catch(Exception e)
			    	{
			    		// A null result from doInBackground also ends here, because
			    		// result.getString throws.
			    		Toast.makeText(context, "订单生产失败,请稍后再试！", Toast.LENGTH_SHORT).show();
			    		e.printStackTrace();
			    	}
			    }
				@Override
				protected void onCancelled() {
					// Closes the dialog if the task is cancelled.
					try {
						stopProgressDialog();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			/**
			 * message.what codes handled by mHandler: code 1 carries Alipay's result map, and code
			 * 2 carries the MiguSdk status code string.
			 */
			private static final int SDK_PAY_FLAG = 1;
			private static final int MIGU_PAY_FLAG =2;
			
			@SuppressLint("HandlerLeak")
			private Handler mHandler = new Handler() {
				public void handleMessage(Message msg) {
		            switch (msg.what) {
		                case SDK_PAY_FLAG: {
		                    @SuppressWarnings("unchecked")
							PayResult payResult = new PayResult((Map<String, String>) msg.obj);
		                    /**
		                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
		                     */
		                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
		                    String resultStatus = payResult.getResultStatus();
		                    // 判断resultStatus 为9000则代表支付成功
		                    if (TextUtils.equals(resultStatus, "9000")) {
		                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
		                        Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();
		                        
		                        // Tells the server the recordnumber of the order that was just
		                        // paid. setinfoMSG finishes the activity only if the server
		                        // answers "ok".
		                        new setinfoMSG().execute(new String[] { 
		    									recordnumber 
		    							});
		                    } else {
		                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
		                        Toast.makeText(context, "支付失败", Toast.LENGTH_SHORT).show();
		                    }
		                    break;
		                }
		                case MIGU_PAY_FLAG: {
		                    // Holds the statusCode string from the MiguSdk callback, not its int
		                    // resultCode. "1000" means success, "2001" means cancelled, and
		                    // anything else means failure.
		                    String resultCode = (String) msg.obj;
		                    /**
		                     * 对于支付结果，请商户依赖服务端发送的请求，
		                     * 来判断本次支付的结果状态（成功、失败、取消支付）
		                     */
		                    // 判断resultCode 为1000则代表支付成功
		                    if (TextUtils.equals(resultCode, "1000")) {
		                        Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();
		                        
		                        new setinfoMSG().execute(new String[] { 
		    									recordnumber 
		    							});
		                    } else if (TextUtils.equals(resultCode, "2001")) {
		                        Toast.makeText(context, "支付取消", Toast.LENGTH_SHORT).show();
		                    } else {
		                        // 该笔订单真实的支付结果，需要依赖服务端发送的请求
		                        Toast.makeText(context, "支付失败", Toast.LENGTH_SHORT).show();
		                    }
		                    break;
		                }
		                default:
		                    break;
		            }
		        }
			};
       
	        //多媒体获取信息
			private class GetPayInfoMsg extends AsyncTask<String, Integer, JSONObject> {
			 
			    /**
			     * The MiguSdk order request has the same shape as the other channels and returns
			     * null on any exception.
			     */
			    @Override
			    protected JSONObject doInBackground(String... params) {
			        try {
			            // 调用client中的方法获取结果
			    		return TwmoaClient.getinfoMSGZJ(params[0],params[1],params[2],params[3],params[4],params[5],params[6]);
			        } catch (Exception e) {
			            e.printStackTrace();
			        }
			        return null;
			    }
			    @Override
				protected void onPreExecute()
				{
			    	startProgressDialog("生成订单..");
				}
			    @Override
			    protected void onPostExecute(JSONObject result) {
			    	try{
				        if ("ok".equals(result.getString("type")))
				        {
				        	String msg=result.getString("msg");
				        	// recordnumber also serves as the order id passed to MiguSdk.pay.
				        	recordnumber=result.getString("recordnumber");			 
				        	Runnable payRunnable  = new Runnable() {
								
								@Override
								public void run() {
									// The price passed here is the chapterprice string from the
									// intent. The callback posts statusCode to mHandler as
									// MIGU_PAY_FLAG.
									MiguSdk.pay(ZJzfActivity.this, recordnumber, msg, chapterprice, "YOUR_PLATFORM_CODE", "", "", new PayCallBack.IPayCallback() {
										@Override
										public void onResult(int resultCode, String statusCode, String message) {
											mHandler.obtainMessage(MIGU_PAY_FLAG, statusCode).sendToTarget();
										}
									});
								}
							};
							// run() is called directly, not on a new thread, so MiguSdk.pay starts
							// on the main thread inside onPostExecute.
							payRunnable.run();
						}
				        else
				        {
				        	String msg=result.getString("msg");
				        	Toast.makeText(context, "订单生产失败,请稍后再试！", Toast.LENGTH_SHORT).show();
				        }
						// The dialog closes once the payment has been started.
						stopProgressDialog();
			    	}
			    	catch(Exception e)
			    	{
			    		Toast.makeText(context, "订单生产失败,请稍后再试！", Toast.LENGTH_SHORT).show();
			    		e.printStackTrace();
			    	}
			    }
			    
				@Override
				protected void onCancelled() {
					try {
						stopProgressDialog();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
		 
				
			}
	 
		 //提交支付结果
			private class setinfoMSG extends AsyncTask<String, Integer, JSONObject> {
				 
			    /**
			     * After a client-side success, reports recordnumber to TwmoaClient.setinfoMSG. It
			     * returns null on any exception.
			     */
			    @Override
			    protected JSONObject doInBackground(String... params) {
			        try {
			            // 调用client中的方法获取结果
			    		return TwmoaClient.setinfoMSG(params[0]);
			        } catch (Exception e) {
			            e.printStackTrace();
			        }
			        return null;
			    }
			    @Override
				protected void onPreExecute()
				{
				}
			   
			    @Override
			    protected void onPostExecute(JSONObject result) {
			    	try{
				        // Only an "ok" reply returns RESULT_OK and closes the activity. Any other
				        // reply, or null, leaves it open without a message.
				        if ("ok".equals(result.getString("type"))) {		
				        	Intent data=new Intent();
							ZJzfActivity.this.setResult(RESULT_OK, data);
							ZJzfActivity.this.finish();
				        }
				        
			    	}
			    	catch(Exception e){
			    		e.printStackTrace();
			    	}
			    }

				@Override
				protected void onCancelled() {
				}
			}
	 
	 /**
	  * An existing dialog is reused with its first message. For example, startProgressDialog("A")
	  * followed by startProgressDialog("B") still shows "A" until stopProgressDialog runs.
	  */
	 private void startProgressDialog(String message) {  
	        if (progressDialog == null){  
	        	progressDialog = CustomProgressDialog.createDialog(this);
	        	progressDialog.setCanceledOnTouchOutside(false);//设置屏幕触摸退出
	        	progressDialog.setMessage(message);
	        }  
	        progressDialog.show();  
	    }  

	    /**
	     * Nulling the field lets the next startProgressDialog build a fresh dialog. A second call
	     * does nothing.
	     */
	    private void stopProgressDialog() {  
	        if (progressDialog != null){  
	        	progressDialog.dismiss();  
	        	progressDialog = null;  
	        }  
	    }  
	 
	 /**
	  * Takes a result code as text. "0" shows success, returns RESULT_OK and finishes instance;
	  * "-1" shows failure; "-2" shows cancelled; any other value does nothing. It relies on
	  * instance, so onCreate must already have run.
	  */
	 public static void methodB(String errString)
	 {
		 if("0".equals(errString))
		 {
			 Toast.makeText(instance, "支付成功", Toast.LENGTH_SHORT).show();
			 Intent data=new Intent();
			ZJzfActivity.instance.setResult(RESULT_OK, data);
			ZJzfActivity.instance.finish();
		 }
		 if("-1".equals(errString))
		 {
			Toast.makeText(instance, "支付失败", Toast.LENGTH_SHORT).show();
		 }
		 if("-2".equals(errString))
		 {
			Toast.makeText(instance, "用户取消zj", Toast.LENGTH_SHORT).show();
		 }
	 }
}
