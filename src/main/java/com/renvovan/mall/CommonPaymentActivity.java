/*
 * Presents two PayPal payment routes for either a goods order (SO) or a token recharge record
 * (TokenRechangeHistory), with rechargeType from the launching intent choosing which one applies.
 * initDataFromIntent fills so, history and rechargeType; initViews binds the two buttons and
 * starts the PayPal service, which onDestroy stops; initListeners makes each button open either
 * the SDK payment screen or a web form post. onActivityResult routes by request code. For an SDK
 * confirmation, the proof of payment is parsed, the updated record is saved locally through
 * DBAdapter and then sent to the server by CommonDataAsync, and the local row is deleted once the
 * server accepts it.
 */
package com.renvovan.mall;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.eva.android.DataLoadableActivity;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromClient;
import com.eva.framework.dto.DataFromServer;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.system39.chat.R;
import com.renvovan.mall.logic.score.DBAdapter;
import com.renvovan.mall.score.dto.TokenRechangeHistory;
import com.renvovan.mall.shop.dto.SO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 框架中的公共支付Activity（PayPal Android SDK 和 PayPal Express Checkout）。
 * <br>
 * 支持实物商品（“__device__”）和积分充值（“__integral__”）两种支付类型。
 */
public class CommonPaymentActivity extends DataLoadableActivity
{
    private Button paypalSdkBtn = null;
    private Button paypalChkoutBtn = null;
    
    /**
     * Only the object matching rechargeType is read: the listeners and result handler touch so
     * only for "__device__" and history only for "__integral__".
     */
    private SO so = null;
    private TokenRechangeHistory history = null;
    // 用于区分充值商品还是实物商品
    private String rechargeType;
    
    
    /**
     * Request codes given to startActivityForResult and matched again in onActivityResult; they
     * must stay distinct so each result reaches the right handler.
     */
    public static final int PAYPAL_ANDROID_SDK_PAYMENT_RESULT = 999; 
    public static final int PAYPAL_EXPRESS_CHECK_OUT_RESULT = 998; 
    public static final int ALIPAY_RESULT = 997; 

    /**
     * Compared to rechargeType with equals; a rechargeType matching neither value makes both
     * button handlers do nothing.
     */
    public static String PAYPAL_PAYMENT_DEVICE = "__device__";
    public static String PAYPAL_PAYMENT_INTEGRAL = "__integral__";
    
    /**
     * Shared by the result handler and its async callbacks; every use builds a new adapter, opens
     * it, does one insert or delete and closes it, so no connection stays open between steps.
     */
    private static DBAdapter mDBAdapter;
    
        
    @Override
    protected void initDataFromIntent()
    {
        // The parsed list holds the order at index 0, the recharge history at 1 and the type
        // string at 2; null entries stay null.
        ArrayList params = IntentFactory.parsePaymentActivityIntent(getIntent());
        so = params.get(0) == null ? null : (SO)params.get(0);
        history = params.get(1) == null ? null : (TokenRechangeHistory)params.get(1);
        // rechargeType.equals is called on every click, so a null type here makes the click
        // handlers throw.
        rechargeType = (String) params.get(2);
    }

    @Override
    protected void refreshToView(Object obj)
    {
    }

    /**
     * Nothing is loaded from the server; all data this screen needs arrives through the intent.
     */
    @Override
    protected DataFromServer queryData(String... params)
    {
        return null;
    }

    @Override
    protected void initViews()
    {
        customeTitleBarResId = R.id.common_payment_titleBar;
        
        setContentView(R.layout.common_payment_view);
        setTitle("Payment");
                
        paypalSdkBtn = (Button)findViewById(R.id.common_payment_paypal_sdk);
        paypalChkoutBtn = (Button)findViewById(R.id.common_payment_express_checkout);
            
        // start paypal service
        startService(PayPalConfig.getPayPalServiceIntent(this));
    }
          
    /**
     * Stops the service started in initViews, building the intent with the same PayPalConfig
     * factory so both calls target the same service.
     */
    @Override
    protected void onDestroy()
    {
        // stop paypal service
        stopService(PayPalConfig.getPayPalServiceIntent(this));
        super.onDestroy();
    }
          
    @Override
    protected void initListeners()
    {
        // PayPal Android SDK
        paypalSdkBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                // Both branches use the same request code, so onActivityResult handles them alike
                // and later uses rechargeType again to tell them apart; the currency is fixed to
                // USD.
                if(rechargeType.equals(PAYPAL_PAYMENT_DEVICE)) {
                    String invoice = "Order num: " + so.getOrder_id();
                    // PayPal
                    Intent intent = PayPalConfig.getPayPayActivityIntent(CommonPaymentActivity.this
                            , so.getOrder_total()
                            , "USD"
                            , invoice);
                    startActivityForResult(intent, PAYPAL_ANDROID_SDK_PAYMENT_RESULT);
                }else if(rechargeType.equals(PAYPAL_PAYMENT_INTEGRAL)){
                    // The recharge invoice joins the history token and the logged-in user uid with
                    // an underscore, e.g. token "abc" and uid "42" give "abc_42".
                    String invoice = history.getHistory_token() + "_" + MallGlobal.getMallProviderInstance(CommonPaymentActivity.this).getRobotimeMall().getLoginedUserUid();
                    // PayPal
                    Intent intent = PayPalConfig.getPayPayActivityIntent(CommonPaymentActivity.this
                            , history.getHistory_amount()
                            , "USD"
                            , invoice);
                    startActivityForResult(intent, PAYPAL_ANDROID_SDK_PAYMENT_RESULT);
                }
            }});
                
        // PayPal ExpressCheckOut
        paypalChkoutBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                // If so or history is null the map stays empty, but the configured URL is still
                // opened with an empty form body.
                String url = "";
                String data = "";
                Map datas = new HashMap<>();
                
                if(rechargeType.equals(PAYPAL_PAYMENT_DEVICE)) {
                    if(so!=null) {
                        // The keys follow PayPal's web payment form ("_xclick" is its buy-now
                        // command); custom carries rechargeType and invoice carries the order's
                        // sign value.
                        datas.put("cmd", "_xclick");
                        datas.put("business", MallGlobal.getMallProviderInstance(CommonPaymentActivity.this).getRobotimeMall().getPayPalExpressCheckOutConfig().get("__seller_acount__"));
                        datas.put("item_name", "DEMOSHOP - Shop");
                        datas.put("item_number", so.getOrder_id());
                        datas.put("amount", so.getOrder_total());
                        datas.put("currency_code", "USD");
                        datas.put("custom", rechargeType);
                        datas.put("invoice", so.getSign());
                        datas.put("return", MallGlobal.getMallProviderInstance(CommonPaymentActivity.this).getRobotimeMall().getPayPalExpressCheckOutConfig().get("__express_check_out_return_url__"));
                    }
                    
                    // The target URL comes from the express-checkout config, and convertMap2String
                    // turns the map into the post body for the web post activity.
                    url = MallGlobal.getMallProviderInstance(CommonPaymentActivity.this).getRobotimeMall().getPayPalExpressCheckOutConfig().get("__express_check_out_url__");
                    data = Utility.convertMap2String(datas);
                    
                    System.out.println("!!!!!!!!!!>>>>>>>url="+url);
                    System.out.println("!!!!!!!!!!>>>>>>>data="+data);
                    
                    Intent intent = IntentFactory.createWebPostActivityIntent(CommonPaymentActivity.this, url, data);
                    startActivityForResult(intent, PAYPAL_EXPRESS_CHECK_OUT_RESULT);
                }else if(rechargeType.equals(PAYPAL_PAYMENT_INTEGRAL)) {
                    if(history != null) {
                        datas.put("cmd", "_xclick");
                        datas.put("business", MallGlobal.getMallProviderInstance(CommonPaymentActivity.this).getRobotimeMall().getPayPalExpressCheckOutConfig().get("__seller_acount__"));
                        datas.put("item_name", "DEMOSHOP - Shop");
                        // For a recharge the item number is user uid plus "_" plus token, and the
                        // invoice is a fresh value from CommonUtils.getRandomStr2(20) on every
                        // click.
                        datas.put("item_number", history.getUser_uid() + "_" + history.getHistory_token());
                        datas.put("amount", history.getHistory_amount());
                        datas.put("currency_code", "USD");
                        datas.put("custom", rechargeType);
                        datas.put("invoice", CommonUtils.getRandomStr2(20));
                        datas.put("return", MallGlobal.getMallProviderInstance(CommonPaymentActivity.this).getRobotimeMall().getPayPalExpressCheckOutConfig().get("__express_check_out_return_url__"));
                    }
                
                    url = MallGlobal.getMallProviderInstance(CommonPaymentActivity.this).getRobotimeMall().getPayPalExpressCheckOutConfig().get("__express_check_out_url__");
                    data = Utility.convertMap2String(datas);
                    
                    System.out.println("!!!!!!!!!!>>>>>>>url="+url);
                    System.out.println("!!!!!!!!!!>>>>>>>data="+data);
                    
                    Intent intent = IntentFactory.createWebPostActivityIntent(CommonPaymentActivity.this, url, data);
                    startActivityForResult(intent, PAYPAL_EXPRESS_CHECK_OUT_RESULT);
                }   
            }});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data)
    {
        // Any other request code is ignored.
        switch (requestCode)
        {
        case PAYPAL_ANDROID_SDK_PAYMENT_RESULT : 
            doPayPalSDKResult(resultCode, data);
            break;
            
        case PAYPAL_EXPRESS_CHECK_OUT_RESULT : 
            doPayPalExpressCheckOutResult(resultCode, data);
            break;
        }
    }
    
    private void doPayPalSDKResult(int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK) 
        {
            // data is assumed non-null whenever the result is RESULT_OK.
            PaymentConfirmation confirm = (PaymentConfirmation) data.getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");
            if (confirm != null) 
            {
                try 
                {
                    Log.i("payment", confirm.toJSONObject().toString(4));
                    System.out.println(confirm.toJSONObject().toString(4));

                    // The proof may hold an adaptive_payment or a rest_api object; each is read
                    // only after has() confirms it, so a missing one stays null instead of
                    // throwing.
                    JSONObject jsonObj = confirm.toJSONObject().getJSONObject("proof_of_payment");
                    
                    JSONObject adaptivePay = null;
                    if(jsonObj.has("adaptive_payment")) {
                        adaptivePay = jsonObj.getJSONObject("adaptive_payment");
                    }
                    
                    JSONObject restApi = null;
                    if(jsonObj.has("rest_api")) {
                        restApi = jsonObj.getJSONObject("rest_api");
                    }
                    
                    boolean isPaySuccess = false;
                    String paykey="";
                    String paytime="";
                    // The adaptive proof counts as paid only when payment_exec_status equals
                    // "completed", ignoring case.
                    if(adaptivePay != null && adaptivePay.getString("payment_exec_status").equalsIgnoreCase("completed")) {
                    	isPaySuccess = true;
                        String time = adaptivePay.getString("timestamp");
                        // A trailing "Z" or an offset such as "+08:00" or "+0800" is removed, and
                        // the "T" between date and time becomes a space.
                        paytime = time.replaceFirst("(Z|[+-]\\d\\d:?\\d\\d)$", "").replace("T"," ");
                        paykey=adaptivePay.getString("pay_key");
                    }
                    
                    // rest_api is consulted only if adaptive_payment did not already succeed; an
                    // "approved" state takes payment_id as the key and leaves the pay time empty.
                    if(!isPaySuccess && restApi != null && restApi.getString("state").equalsIgnoreCase("approved")) {
                    	isPaySuccess = true;
                    	paytime="";
                        paykey=restApi.getString("payment_id");
                    }
                    
                    // If neither proof passes, nothing is saved and the activity stays open.
                    if(isPaySuccess) {
                        if(rechargeType.equals(PAYPAL_PAYMENT_DEVICE)) {
                        	so.setPay_time(paytime);
                        	so.setPay_key(paykey);
                        	// The status is set before serializing, so the stored and uploaded
                        	// copies both carry "1".
                        	so.setOrder_status("1");
                        	
                        	// 先保存到本地
                        	final String value=JSON.toJSONString(so, true);
                        	// The record is written locally first, and the row id from insert is
                        	// handed to the async task so the callback can delete exactly that row
                        	// after a successful upload.
                        	mDBAdapter = new DBAdapter(this.getApplication());
                        	mDBAdapter.open();
                        	final String rowID = "" + mDBAdapter.insert(value, SO.class.getCanonicalName());
                        	mDBAdapter.close();
                        	// 发送到后台服务器远端去保存
                            new CommonDataAsync(this) {
        						@Override
        						protected DataFromClient forDoInBackground(
        								String rowID, String value) {
        									
        									// The order is rebuilt from the same JSON string that
        									// was stored and sent as new data under processor
        									// 8002, dispatch 1, action 1.
        									return DataFromClient
        											.n()
        											.setProcessorId(8002)
        											.setJobDispatchId(1)
        											.setActionId(1)
        											.setNewData(
        													JSON.parseObject(value, SO.class));
        						}
        						@Override
        						protected void forOnPostExecute(DataFromServer result, String rowID) {
        							// The local row is deleted only on a successful reply; on
        							// failure it stays in the database and the result becomes
        							// RESULT_CANCELED.
        							if(result != null && result.isSuccess()) {
        								mDBAdapter = new DBAdapter(CommonPaymentActivity.this.getApplication());
        								mDBAdapter.open();
        								mDBAdapter.delete(rowID);
        								mDBAdapter.close();
        								
        								setResult(RESULT_OK);
        							} else {
        								setResult(RESULT_CANCELED);
        							}
        							finish();
        						}
        					}.execute(rowID, value); 
                        	// These calls run right after execute, so the activity sets RESULT_OK
                        	// and finishes without waiting for the upload's outcome.
                        	setResult(RESULT_OK);
							finish();
                        } else if(rechargeType.equals(PAYPAL_PAYMENT_INTEGRAL)) {
                        	// The pay time is stored in the history's appender field.
                        	history.setAppender(paytime);
                        	history.setPay_key(paykey);
                        	
                        	// 先保存到本地
                        	final String value=JSON.toJSONString(history, true);
                        	mDBAdapter = new DBAdapter(this.getApplication());
                        	mDBAdapter.open();
                        	final String rowID = "" + mDBAdapter.insert(value, TokenRechangeHistory.class.getCanonicalName());
                        	mDBAdapter.close();

                        	// 发送到后台服务器远端去保存
                            new CommonDataAsync(this) {
								@Override
								protected DataFromClient forDoInBackground(
										String rowID, String value) {
											
											// The recharge record goes to processor 8001, dispatch
											// 1, action 0, rebuilt from the stored JSON.
											return DataFromClient
													.n()
													.setProcessorId(8001)
													.setJobDispatchId(1)
													.setActionId(0)
													.setNewData(
															JSON.parseObject(value, TokenRechangeHistory.class));
								}
								@Override
								protected void forOnPostExecute(DataFromServer result, String rowID) {
									// The toast reports the upload outcome; on failure the local
									// row is kept.
									int tipResID = -1;
									if(result != null && result.isSuccess()) {
										mDBAdapter = new DBAdapter(CommonPaymentActivity.this.getApplication());
										mDBAdapter.open();
										mDBAdapter.delete(rowID);
										mDBAdapter.close();
										
										tipResID = R.string.common_mall_recharge_score_pay_success;
									} else {
										tipResID = R.string.common_mall_recharge_score_pay_failure;
									}
									
									Toast.makeText(CommonPaymentActivity.this, tipResID, Toast.LENGTH_LONG).show();
								}
							}.execute(rowID, value);
                        	// As in the order branch, the activity finishes before the upload
                        	// completes, so the toast shows after it has closed.
                        	setResult(RESULT_OK);
                        	finish();
                        }
                    }
                    
                }
                catch (JSONException e) 
                {
                    // A malformed confirmation is only logged; nothing is saved and the activity
                    // stays open.
                    Log.e("payment", "JSON数据转换发生故障: ", e);
                }
            }
        }
        else if (resultCode == RESULT_CANCELED) 
        {
            Log.i("payment", "用户已取消付款");
        }
        else if (resultCode == 2) 
        {
            // Result code 2 is only logged.
            Log.i("payment", "一个无效的支付被提交。请见文档。");
        }
    }
    
    /**
     * Nothing is stored here; a RESULT_OK from the web page is passed on to the caller and the
     * screen closes, and other codes leave it open.
     */
    private void doPayPalExpressCheckOutResult(int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK) 
        {
        	setResult(RESULT_OK);
			finish();
        }
    }
}
