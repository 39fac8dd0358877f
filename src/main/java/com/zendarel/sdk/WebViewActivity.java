/*
 * Hosts a web page in a WebView whose script drives billing and member rights through a Java
 * bridge. onCreate loads the URL passed in the launching intent, initialises MiguSdk, parses the
 * Charge20.xml asset into payInfo and asks for phone and storage permissions. Page script calls
 * WebAppInterface, exposed as "app"; pay() asks MiguSdk for an order id and, on success, posts the
 * order details to handler, which runs the one-off or the monthly pay flow depending on orderType.
 * Successful payments are recorded through RightsRestrict, and the page is reloaded so it shows
 * the new rights.
 */
package com.zendarel.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmerio.R;
import com.jalmerio.activity.BaseActivity;
import com.zendarel.sdk.api.MiguSdk;
import com.zendarel.sdk.api.OrderIdBean;
import com.zendarel.sdk.api.OrderIdCallBack;
import com.zendarel.sdk.api.PayBean;
import com.zendarel.sdk.api.PayCallBack;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebViewActivity extends BaseActivity implements  View.OnClickListener{


    /**
     * Created per instance with getClass(), so log lines carry the runtime class name.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    private WebView mWebView;
    private TextView mTitle;
    /**
     * Root of the parsed Charge20.xml, assigned in onCreate; pay() reads its itemList children to
     * replace the page-supplied price with the configured price for a paycode.
     */
    private Element payInfo;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        // init() starts loading the page before MiguSdk is initialised and before payInfo is
        // parsed.
        init();
        MiguSdk.initializeApp(this, null);
        String xmlstring = FileUtil.readFromAssets(this, "Charge20.xml");
        payInfo = DomManager.parseData(xmlstring);
        // Only two permissions are checked, but SEND_SMS is also requested. Request code 1001 is
        // shared with pay() and handled in onRequestPermissionsResult.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.SEND_SMS}, 1001);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }




    /**
     * Shows the left header area and routes its clicks to this activity's onClick. mTitle is later
     * filled from the page title by WebViewChromeClient.
     */
    public void init() {
        View view = findViewById(R.id.ll_left);
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(this);
        mTitle = (TextView)findViewById(R.id.tvTitle);

        // The "url" extra also serves as the reference host in shouldOverrideUrlLoading, so it
        // must be present and contain a host.
        initWebView(getIntent().getStringExtra("url"));
    }


    private void initWebView(String url) {
        mWebView = (WebView) findViewById(R.id.webview);
        WebSettings settings = mWebView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setLoadsImagesAutomatically(true);
        mWebView.setWebViewClient(new webViewClient());
        mWebView.setWebChromeClient(new WebViewChromeClient());
        // JavaScript must be on for page script to reach the "app" bridge added on the next line.
        settings.setJavaScriptEnabled(true);
        // Every @JavascriptInterface method of WebAppInterface becomes callable from page script
        // as app.<method>.
        mWebView.addJavascriptInterface(new WebAppInterface(this), "app");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        logger.debug("网页加载url为： {}", url);
        mWebView.loadUrl(url);
    }

    /**
     * Called after rights change so the page re-renders. Bridge callers reach it through
     * runOnUiThread.
     */
    public void reload() {
        mWebView.reload();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only grantResults[0] is checked. Both the onCreate and pay() requests put
        // READ_PHONE_STATE first, so the IMEI is read only when that permission was granted.
        if (requestCode == 1001) {
            if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager)getSystemService(this.TELEPHONY_SERVICE);
                String imei = tm.getDeviceId();
                // Stores the IMEI in RightsRestrict, where onJumpMiguH5 later reads it with
                // getIMEI().
                RightsRestrict restrict = new RightsRestrict(this);
                restrict.setIMEI(imei);
            }
        }
    }

    /**
     * Walks back through the WebView history first and closes the activity only when there is none
     * left.
     */
    public void onBackBtnClick(View view) {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            onCloseBtnClick(null);
        }
    }
    public void onCloseBtnClick(View view) {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here. Any other key returns false without passing through super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackBtnClick(null);
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Decides for each navigation whether the WebView keeps it or another app handles it.
     */
    private class webViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            logger.debug("加载的url: {}", url);
            // mailto:, geo:0,0?q= and tel: links, and any link whose host differs from the start
            // URL's host, go to ACTION_VIEW. For example, a link to another site opens outside,
            // while a link on the start host stays in the WebView. A start URL with no host makes
            // getHost() return null, and equals then throws.
            if(url.startsWith("mailto:") || url.startsWith("geo:0,0?q=")|| url.startsWith("tel:") || !Uri.parse(getIntent().getStringExtra("url")).getHost().equals(Uri.parse(url).getHost())){
                logger.debug("调用邮件、地理位置、电话或外站网页调用相应activity");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse(url));
                startActivity(intent);
            } else {
                view.loadUrl(url);
            }
            // Returning true stops the WebView's own loading, which is why same-host links are
            // loaded explicitly with loadUrl above.
            return true;
        }
    }


    @Override
    public void onClick(View v) {

    }
    class WebViewChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

                super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            // An empty title keeps the previous header text instead of blanking it.
            if (!title.isEmpty()) {
                mTitle.setText(title);
            }
        }
    }



    /**
     * Bridge object for page script. mContext is the hosting activity and is used for permissions,
     * toasts, dialogs and starting intents.
     */
    public class WebAppInterface {
        Activity mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Activity c) {
            mContext = c;
        }

        /** 计费 */
        @JavascriptInterface
        public void pay(String payInfoStr) {
            // Expects at least five '|'-separated fields:
            // orderType|paycode|amount|price|productId. For example, "0|P1|2|100|A9" gives
            // orderType "0", paycode "P1", amount 2, price "100" and productId "A9". Fewer fields
            // throw ArrayIndexOutOfBoundsException.
            if (payInfoStr == null) {
                return;
            }
            logger.debug(payInfoStr);
            String [] payInfoArray = payInfoStr.split("\\|");
            final String orderType = payInfoArray[0];
            final String paycode = payInfoArray[1];
            String amount = payInfoArray[2];
            String price = payInfoArray[3];
            final String productId = payInfoArray[4];
            final String itemXmlPath = "itemList";
            // Each itemList child whose itemId equals paycode overwrites price with its itemPrice,
            // so the last match wins. With no match, the price from the page is kept.
            List<Element> items = payInfo.find(itemXmlPath).getChildren();
            for (Element element : items) {
                String pc = element.get("itemId");
                if (paycode.equals(pc)) {
                    price = element.get("itemPrice");
                }
            }
            if (price.equals("")) {
            }
            // A non-numeric amount field throws NumberFormatException here, before any order is
            // requested.
            final int num = Integer.parseInt(amount);
             // Copied into a final local so the anonymous callback below can capture it.
             final String finalPrice = price;

            OrderIdBean orderBean = new OrderIdBean();
            orderBean.setOrderType(orderType);
            orderBean.setAppId(productId);
            orderBean.setChannelId("YOUR_CHANNEL_ID");
            orderBean.setPaycode(paycode);
            orderBean.setPayType("1002");
            logger.debug("productId:{}", productId);
            // Order type "1" is the monthly flow and also needs operType and cpId. Order type "0"
            // sends only the fields set above.
            if (orderType.equals("1")) {
                orderBean.setAppId(productId);
                orderBean.setOperType("0");
                orderBean.setCpId("YOUR_CP_ID");
            }
            // If the phone-state permission is missing, it is requested and this call ends without
            // an order. The page must call pay again after the user grants it.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mContext, new String[]{ Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS}, 1001);
                return;
            }
            TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            logger.debug("imei={}", imei);
            // resultCode 1 means message holds the order id. Code 2 shows a toast. Any other code
            // is ignored.
            MiguSdk.getOrderId(mContext, orderBean, "", "", new OrderIdCallBack.IOrderIdCallback(){
                @Override
                public void onResult(int resultCode, String statusCode, String message, String bossid) {
                    logger.debug("getOrderId: resultCode={}, statusCode={}, message={}, bossid={}", resultCode, statusCode, message, bossid);
                    switch (resultCode) {
                        case 1:
                                // Packs the order for handler. For type "1", productId is replaced
                                // by bossid, while productCode keeps the page's productId, so
                                // baoyuePay receives both.
                                Message msg = new Message();
                                Bundle b = new Bundle();
                                b.putString("orderId", message);
                                b.putString("orderType", orderType);
                                b.putString("productId", productId);
                                if (orderType.equals("1")) {
                                    b.putString("productId", bossid);
                                }
                                b.putString("productCode", productId);
                                b.putString("paycode", paycode);
                                b.putString("price", finalPrice);
                                b.putInt("amount", num);
                                msg.setData(b);
                                // handler is created with the activity, so handleMessage runs on
                                // that thread's looper whatever thread delivers this callback.
                                handler.sendMessage(msg);
                            break;
                        case 2:
                            String errorMsg = "获取订单失败！提示：" + message;
                            Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            });
        }

        @JavascriptInterface
        public void onWapRegion(String weburl) {
            // Opens the given address in whichever app handles ACTION_VIEW for it.
            Intent intent =   new Intent();
            intent.setData(Uri.parse(weburl));
            intent.setAction(Intent.ACTION_VIEW);
            mContext.startActivity(intent);
        }

        @JavascriptInterface
        public void onJumpMiguH5() {
            // Needs a stored mobile number. If none is stored, the number dialog is shown on the
            // UI thread, and its OK button calls this method again once a number is saved.
            RightsRestrict restrict = new RightsRestrict(mContext);
            String mobile = restrict.getMobile();
            if (mobile == null || mobile.equals("")) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialogForMobile();
                    }
                });
                return;
            }
            RightsRestrict restrict2 = new RightsRestrict(mContext);
            // Clears the stored number before building the URL, so the next jump asks for it
            // again. mobile was already read into a local above.
            restrict2.setMobile("");
            String imei = restrict.getIMEI();
            String cpId = "YOUR_CP_ID";
            String productCode = restrict.getMemberParams("product_code");
            String watchNum = restrict.getMemberParams("watch_num");
            boolean isMonth = false;
            // Builds the member URL from the mobile, the IMEI saved in onRequestPermissionsResult,
            // cpId, and member params read from RightsRestrict, with isMonth fixed to false.
            String url = AESUtil.toMemberUrl(mobile, imei, cpId, isMonth, watchNum, productCode);
            Intent intent =   new Intent();
            intent.setData(Uri.parse(url));
            intent.setAction(Intent.ACTION_VIEW);
            mContext.startActivity(intent);
        }

        /**
         * Builds a centred form dialog with header and footer layouts. Cancel only dismisses it,
         * and OK validates the entered number.
         */
        protected void dialogForMobile() {
            DialogPlus dialog = DialogPlus.newDialog(mContext)
                    .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setContentWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setContentHolder(new ViewHolder(R.layout.dialogplus_form))
                    .setHeader(R.layout.dialogplus_header)
                    .setFooter(R.layout.dialogplus_footer)
                    .setGravity(Gravity.CENTER)
                    .setExpanded(false)
                    .create();
            dialog.show();
            TextView tvTitle = (TextView)dialog.getHeaderView().findViewById(R.id.dialogplus_header_title);
            tvTitle.setText("提示框");
            final EditText editText = (EditText) dialog.getHolderView().findViewById(R.id.dialogplus_form_edittext1);
            dialog.getFooterView().findViewById(R.id.dialogplus_footer_button_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.getFooterView().findViewById(R.id.dialogplus_footer_button_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String mobile = editText.getText().toString().trim();
                    // Accepts only input that is exactly 11 characters after trimming. The empty
                    // check is already covered by the length check, and digits are not verified.
                    if (mobile.equals("") || mobile.length() != 11) {
                        Toast.makeText(mContext, "请输入您的手机号", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    RightsRestrict restrict = new RightsRestrict(mContext);
                    restrict.setMobile(mobile);
                    dialog.dismiss();
                    // Re-enters onJumpMiguH5, which now finds the stored number and continues to
                    // the member page.
                    onJumpMiguH5();
                }
            });
        }

        @JavascriptInterface
        public void onJumpMiguBanner(String url) {
            Intent intent =   new Intent();
            intent.setData(Uri.parse(url));
            intent.setAction(Intent.ACTION_VIEW);
            mContext.startActivity(intent);
        }

        @JavascriptInterface
        public void onJumpMiguQQ() {
            Intent intent =   new Intent();
            intent.setData(Uri.parse("http://203.0.113.13/attach/MiguQuanQuan_700005769.apk"));
            intent.setAction(Intent.ACTION_VIEW);
            mContext.startActivity(intent);
        }

        @JavascriptInterface
        public void onJumpMiguVideo() {
            Intent intent =   new Intent();
            intent.setData(Uri.parse("http://apk.miguvideo.com/apk/MiguVideo-miguqq0woaidongman.apk"));
            intent.setAction(Intent.ACTION_VIEW);
            mContext.startActivity(intent);
        }

        @JavascriptInterface
        public boolean isWaitForCommitInc(String productCode) {
            RightsRestrict restrict = new RightsRestrict(WebViewActivity.this);
            return restrict.isWaitForCommitInc(productCode);
        }

        @JavascriptInterface
        public void commitInc(String productCode) {
            RightsRestrict restrict = new RightsRestrict(WebViewActivity.this);
            // Commits only when a pending right exists for productCode. Otherwise the user is told
            // there is nothing to claim and nothing changes.
            if (!restrict.isWaitForCommitInc(productCode)) {
                Toast.makeText(mContext, "您未有促销权益可领取，可通过购买获取更多权益！", Toast.LENGTH_SHORT).show();
                return;
            }
            restrict.commitInc(productCode);
            Toast.makeText(mContext, "恭喜您，已成功领取促销权益！", Toast.LENGTH_SHORT).show();
            // Bridge methods run off the UI thread, so the WebView reload is posted to it.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reload();
                }
            });

        }

        @JavascriptInterface
        public void close(){
            // Lets the page close the activity the same way the close button does.
            onCloseBtnClick(null);
        }

        @JavascriptInterface
        public void clearCache() {
            // WebView calls must run on the UI thread. true also removes cached files on disk, not
            // only the in-memory cache.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.clearCache(true);
                }
            });
        }
    }

    /**
     * Receives successful orders from pay() and dispatches on orderType.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String orderType = msg.getData().getString("orderType");
            // "0" runs the one-off flow and "1" the monthly flow. Any other type is dropped
            // without feedback.
            if (orderType.equals("0")) {
                dianboPay(msg);
            } else if (orderType.equals("1")) {
                baoyuePay(msg);
            }
        }

        // Pays a one-off order with its order id, paycode and price, then records the right
        // locally on success.
        private void dianboPay(Message msg) {
            Bundle b = msg.getData();
            final String orderId = b.getString("orderId");
            final String orderType = b.getString("orderType");
            final String productId = b.getString("productId");
            final String paycode = b.getString("paycode");
            final String price = b.getString("price");
            final int amount = b.getInt("amount");

            MiguSdk.pay(WebViewActivity.this,orderId,paycode,price,"YOUR_PLATFORM_CODE","","", new PayCallBack.IPayCallback() {
                @Override
                public void onResult(int resultCode, String statusCode, String message) {
                    logger.debug("pay: resultCode={}, statusCode={}, message={}", resultCode, statusCode, message);

                    String msg = "";
                    RightsRestrict restrict = new RightsRestrict(WebViewActivity.this);
                    // On code 1, records a right valid from now until 365 days later through
                    // preInc, then reloads the page. For example, a purchase made today ends one
                    // year from today.
                    switch (resultCode) {
                        case 1:
                            msg = "会员购买成功！";
                            Date d = new Date();
                            Date f = DateTimeUtil.offsetDay(d, 365);
                            restrict.preInc(paycode, orderType, orderId, amount, DateTimeUtil.getLongFormat(d), DateTimeUtil.getLongFormat(f));
                            reload();
                            break;
                        case 2:
                            msg = "会员购买失败！提示：" + message;
                            // A failure whose message equals that exact text records the right
                            // just like a success, while the toast still reports failure.
                            if (message.equals("测试APP")) {
                                Date d1 = new Date();
                                Date f1 = DateTimeUtil.offsetDay(d1, 365);
                                restrict.preInc(paycode, orderType, orderId, amount, DateTimeUtil.getLongFormat(d1), DateTimeUtil.getLongFormat(f1));
                                reload();
                            }
                            break;
                        case 3:
                            msg = "会员购买取消！";
                            break;
                        default:
                            msg = "会员购买失败！提示：" + message;
                            break;

                    }
                    // A toast is shown for every result code, including unknown ones, which fall
                    // to default.
                    Toast.makeText(WebViewActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Pays a monthly order. productId here is the bossid stored by pay(), and fee is the
        // possibly XML-overridden price.
        private void baoyuePay(Message msg) {
            final Bundle b = msg.getData();
            final String orderId = b.getString("orderId");
            final String orderType = b.getString("orderType");
            final String productId = b.getString("productId");
            final String productCode = b.getString("productCode");
            final String paycode = b.getString("paycode");
            final String price = b.getString("price");
            final int amount = b.getInt("amount");
            PayBean bean = new PayBean();
            bean.setProductId(productId);
            bean.setCpId("YOUR_CP_ID");
            bean.setChannelId("YOUR_CHANNEL_ID");
            bean.setFee(price);
            bean.setOrderId(orderId);
            bean.setSpCode("YOUR_SP_CODE");
            bean.setOperType("0");
            bean.setSyn(false);
            bean.setReservedParam2("");
            bean.setPlatfromCode("YOUR_PLATFORM_CODE");
            MiguSdk.pay(WebViewActivity.this,bean,"","", new PayCallBack.IPayCallback() {
                @Override
                public void onResult(int resultCode, String statusCode, String message) {
                    logger.debug("pay: resultCode={}, statusCode={}, message={}", resultCode, statusCode, message);
                    String msg = "";
                    RightsRestrict restrict = new RightsRestrict(WebViewActivity.this);
                    switch (resultCode) {
                        case 1:
                            msg = "会员包月购买成功！";
                            Date d = new Date();
                            Date f = DateTimeUtil.offsetDay(d, 365);
                            restrict.preInc(paycode, orderType, orderId, amount, DateTimeUtil.getLongFormat(d), DateTimeUtil.getLongFormat(f));
                            // Besides the 365-day right, marks the member params for the page's
                            // product code as monthly with the bought amount.
                            restrict.setMemberParams(productCode, true, amount);
                            reload();
                            break;
                        case 2:
                            msg = "会员包月购买失败！提示：" + message;
                            if (message.equals("测试APP")) {
                                Date d1 = new Date();
                                Date f1 = DateTimeUtil.offsetDay(d1, 365);
                                restrict.preInc(paycode, orderType, orderId, amount, DateTimeUtil.getLongFormat(d1), DateTimeUtil.getLongFormat(f1));
                                // Same recording as the success case, triggered by the same
                                // failure message text as in dianboPay.
                                restrict.setMemberParams(productCode, true, amount);
                                reload();
                            }
                            break;
                        case 3:
                            msg = "会员包月购买取消！";
                            break;
                        default:
                            msg = "会员包月购买失败！提示：" + message;
                            break;

                    }
                    Toast.makeText(WebViewActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            });
        };
    };

}
