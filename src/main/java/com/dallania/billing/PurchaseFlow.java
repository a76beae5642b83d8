/*
 * Drives the billing service's purchase screen, checks its result and consumes purchases once they
 * are handled. launchPurchase asks the service for a buy intent, starts it for an activity result
 * and marks a purchase as pending. The hosting activity must pass that result to handleResult,
 * which clears the pending flag, checks the signature and parses a Purchase. consume calls the
 * service's consume on a worker thread and reports the outcome on the given Looper.
 */
package com.dallania.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.dallania.config.AppConfig;
import com.dallania.config.PayloadDecoder;
import com.dallania.config.SignatureVerifier;

import org.json.JSONException;

/**
 * product purchase operation
 * 产品购买流程
 *
 */
public final class PurchaseFlow extends BillingOperation {
    /**
     * 公钥
     */
    private String publicKey;
    //当前购买的物品类型
    private String itemType;    
    //购买请求是否pending
    private boolean purchasePending;
    /**
     * 构造函数
     * @param service 支付连接
     * @param context 上下文环境
     */
	public PurchaseFlow(BillingConnection service, Context context) {
		super(service, context);
        // The key that handleResult uses for signature checks comes from the configuration's
        // primary payload after decoding.
        this.publicKey = new String(PayloadDecoder.decodePayload(AppConfig.getInstance(context).primaryPayload));
        purchasePending = false;
	}

    /**
     * 处理产品购买结果
     * @param resultCode 结果码
     * @param data 数据
     * @return 返回purchase
     * @throws ResponseException
     * @throws SystemException
     */
    public final Purchase handleResult(int resultCode, Intent data) throws ResponseException, SystemException {
        // Cleared first, so every outcome, including each exception thrown below, lets a new
        // launchPurchase start.
        purchasePending = false;
        if (data == null) {
            throw new ResponseException(9999);
        }
        //获取操作返回码
        final int code = getResponseCode(data.getExtras());

        //获取返回数据
        String dataString = data.getExtras().getString("INAPP_PURCHASE_DATA");
        //获取返回签名
        String signatureString = data.getExtras().getString("INAPP_DATA_SIGNATURE");
        //用户完成支付
        if (resultCode == Activity.RESULT_OK && code == 0) {
            // A success code without both the purchase data and its signature is treated as a
            // generic failure, 9999.
            if (dataString == null || signatureString == null) {
                throw new ResponseException(9999);
            }
            //验证签名
            if (!SignatureVerifier.verify(publicKey, dataString, signatureString)) {
                throw new ResponseException(9997);
            }
	        try {
	            // itemType is the type saved by the last launchPurchase, so the Purchase is tagged
	            // with the type that was requested.
	            final Purchase result = new Purchase(itemType);
				result.parseJson(dataString);
				return result;
	            //failed to parse result
			} catch (JSONException e) {
				throw new SystemException(-1);
			}
        //支付返回成功但响应码异常
        } else if (resultCode == Activity.RESULT_OK) {
            // With RESULT_OK but a nonzero code, a positive code such as 7 (already owned) is
            // passed through, and a negative one becomes 9997.
            if (code > 0) {
                throw new ResponseException(code);
            } else {
            	throw new ResponseException(9997); 
            }
        //用户取消支付
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancel with no service code is reported as 1, the user-canceled code. A positive
            // code still takes priority; for example, 2 stays 2.
            if (code > 0) {
                throw new ResponseException(code);
            } else {
                throw new ResponseException(1);                
            }
        //其他结果，使用响应码
        } else {
            // Any other activity result falls back to 9999 unless the service gave a positive
            // code.
            if (code > 0) {
                throw new ResponseException(code);
            } else {
                throw new ResponseException(9999);                                
            }
        }
    }

    /**
     * 购买流程
     * @param activity activity对象
     * @param product 产品标识
     * @param itemType 购买类型
     * @param requestCode 请求码
     * @param extras 交易额外数据
     * @throws ResponseException
     * @throws SystemException
     */
    public final void launchPurchase(Activity activity, String product, String itemType, int requestCode, String extras) throws ResponseException, SystemException {
        //上一次购买请求还没有返回
    	if (purchasePending) {
            // Only one purchase may be outstanding. A second launch before handleResult runs fails
            // with -3.
            throw new SystemException(-3);
        }
	   	try {
	   		//获取购买流程数据
            Bundle response = service.service.getBuyIntent(
            				3, 
            				activity.getPackageName(), 
            				product,
            				itemType, 
            				extras);
            //获取支付流程中的返回值
            int code = getResponseCode(response);
            // A nonzero code from getBuyIntent is thrown before any field changes, so itemType and
            // the pending flag keep their earlier values.
            if (code != 0) {
            	throw new ResponseException(code);
            }
            //本次购买的物品类型
            this.itemType = itemType;
            //启动购买流程, 通过这个Intent获取用户购买的结果,
            //set to pending
            activity.startIntentSenderForResult(((PendingIntent) response.getParcelable("BUY_INTENT")).getIntentSender(), requestCode, new Intent(),
                    Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
            // Set only after the intent was sent. If sending throws, the flag stays false and
            // another launch is allowed.
            purchasePending = true;
        } catch (IntentSender.SendIntentException e) {
        	throw new SystemException(-2);        	
        } catch (RemoteException e) {
        	throw new SystemException(-2);
        }
    }
    
    /**
     * consume a purchase		 
     * @param a_purchase 购买实体
     * @param a_listener 购买处理响应
     * @param a_looper 该分发消息所在的线程的looper对象
     * @throws ResponseException
     */
    public final void consume(final Purchase a_purchase, final ConsumeListener a_listener, Looper a_looper) throws ResponseException {
        // Only in-app items are consumed. Any other type, or a missing or empty token, throws at
        // once on the caller's thread and no worker is started.
        if (!a_purchase.itemType.equals("inapp")) {
            throw new ResponseException(9997);
        }
        final String token = a_purchase.purchaseToken;
        if (token == null || token.equals("")) {
            throw new ResponseException(9997);
        }        
        runTask(new BillingTask() {
            @Override
            public final TaskResult execute() {
	            try {
	                final String token = a_purchase.purchaseToken;
	                final int responseCode = service.service.consumePurchase(3, context.getPackageName(), token);
	                if (responseCode != 0) {
	                    return new TaskResult(a_purchase, new ResponseException(responseCode));
	                }
	            } catch (RemoteException e) {
                    return new TaskResult(a_purchase, new SystemException(-2));
	            }
                return new TaskResult(a_purchase, null);
            }
            @Override
            public final void onPostExecute(TaskResult result) {
                // error is null when the service returned 0.
                a_listener.onConsumed(result.error);
            }
        }, a_looper);
    }
    
    /**
     * 处理消息接口
     */
    public interface ConsumeListener {
    	/**
    	 * 消息处理回调函数
    	 * @param error 异常对象
    	 */
        void onConsumed(ResultException error);
    }
}
