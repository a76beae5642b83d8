/*
 * Loads the purchases of one item type from the billing service and keeps only records whose
 * signature verifies. The listener receives them as parsed Purchase objects. On a worker thread,
 * execute pages through getPurchases with the continuation token and gathers the verified entries
 * into one Bundle. onPostExecute then parses them on the listener's Looper thread and appends them
 * to the purchases list owned by this instance. That list also acts as a cache: once it holds
 * entries, later calls return it at once without asking the service.
 */
package com.dallania.billing;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.dallania.config.AppConfig;
import com.dallania.config.PayloadDecoder;
import com.dallania.config.SignatureVerifier;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * query all purchases of an item type 
 * 
 * 
 */
public final class PurchaseQuery extends BillingOperation {
	/**
	 * product items purchased
	 */
	protected ArrayList<Purchase> purchases;
	/**
	 * 公钥
	 */
	String publicKey; 
	/**
	 * 构造函数
	 * @param a_service 支付连接
	 * @param a_context 上下文环境
	 */
	public PurchaseQuery(BillingConnection a_service, Context a_context) {
		super(a_service, a_context);
        // Starts empty; queryPurchases treats a non-empty list as already loaded.
        this.publicKey = new String(PayloadDecoder.decodePayload(AppConfig.getInstance(a_context).primaryPayload));
        purchases = new ArrayList<Purchase>();
	}

	/**
	 * load list of purchased items, return via listener 
	 * 列出已购买的项目, 只保留签名校验通过的记录, return via listener
	 * @param itemType 物品类型（产品类型、会员产品）
	 * @param listener 请求listener
	 * @param listener_looper 请求looper
	 */
    public final void queryPurchases(final String itemType, final InventoryListener listener, Looper listener_looper) {
    	//如果已经加载过购买记录,直接回调
    	if (purchases.size() > 0) {
            // This path calls back synchronously on the caller's thread and ignores itemType, so
            // the cached list is returned whatever type is asked for.
            listener.onPurchasesLoaded(purchases);    		
    	} else {
    		//执行任务
	        runTask(new BillingTask(){
	            @Override
	            public final TaskResult execute() {
	            	//用来记录product的标识
	                ArrayList<String> skus = new ArrayList<String>();
	                //用来记录验证过的签名数据
	                ArrayList<String> verified = new ArrayList<String>();
	                //用来保存验证过的签名
	                ArrayList<String> intApps = new ArrayList<String>();
	                 
	                // A null token asks for the first page. The loop repeats while the service
	                // returns a non-empty continuation token.
	                String continueToken = null;
	                do {
	                	//待处理的数据
		                final Bundle response;
		                try {
		                	//获取购买记录
		                	response = service.service.getPurchases(3, context.getPackageName(), itemType, continueToken);
		                } catch (RemoteException e) {
		                    return new TaskResult(null, new SystemException(-2));
		                }
		                //获取返回的响应码
		                final int code = getResponseCode(response);
		                if (code != 0) {
		                    // A nonzero code on any page aborts the whole load, and entries
		                    // verified on earlier pages are dropped.
		                    return new TaskResult(null, new ResponseException(code));
		                }
		                //返回成功:检查返回数据的完整性
		                if (!(response.containsKey("INAPP_PURCHASE_ITEM_LIST") && 
		                      response.containsKey("INAPP_PURCHASE_DATA_LIST") && 
		                      response.containsKey("INAPP_DATA_SIGNATURE_LIST"))) {
		                    // All three lists must be present, otherwise the load fails with 9999.
		                    return new TaskResult(null, new ResponseException(9999));
		                }
		                //提取返回的产品标识、订单数据和签名
		                final ArrayList<String> tempSkus = response.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		                final ArrayList<String> datas = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		                final ArrayList<String> signs = response.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		                //依次验证每个响应的数据
		                for (int i = 0; i < datas.size(); ++i) {
		                    // The three lists are parallel: index i of each describes the same
		                    // purchase, so an entry is kept or dropped as a whole.
		                    final String data = datas.get(i);
		                    final String sign = signs.get(i);
		                    final String sku = tempSkus.get(i);
		                    //对服务器返回的数据安全性进行检查
		                    if (SignatureVerifier.verify(publicKey, data, sign)) {
		                    	skus.add(sku);
			                    verified.add(data);
			                    intApps.add(sign);
		                    }
		                }
		                //继续提取记录
		                continueToken = response.getString("INAPP_CONTINUATION_TOKEN");
	                //循环查询是否有token
	                }	while (!TextUtils.isEmpty(continueToken));
	                
	                //组装查询到的数据
	                final Bundle aggregate = new Bundle();
	                //产品标识
	                aggregate.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
	                //校验通过的订单数据
	                aggregate.putStringArrayList("INAPP_PURCHASE_DATA_LIST", verified);
	                //订单签名
	                aggregate.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", intApps);
	                // Product ids and signatures are stored as well, but onPostExecute reads only
	                // the data list.
	                return new TaskResult(aggregate, null);
	            }
	            /**
	            *在looper线程处理结果对象
	            */
	            @Override
	            public final void onPostExecute(TaskResult result) {
	            	ArrayList<Purchase> pl  = null;
	            	// On any error the listener receives null instead of a list.
	            	if (result.error == null) {
		                Bundle data = (Bundle)result.result;
		                final ArrayList<String> datas = data.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		                for (int i = 0; i < datas.size(); ++i) {
		                    final String jsonPurchase = datas.get(i);
		                    // Each record is parsed on its own, and one that is not valid JSON is
		                    // left out without stopping the rest.
		                    try {
		                        Purchase purchase = new Purchase(itemType);
		                        purchase.parseJson(jsonPurchase);
		                        purchases.add(purchase);
							} catch (JSONException e) {
							}
		                }
						// The listener gets this instance's own list, so any change it makes is
						// what the next queryPurchases call returns.
						pl = purchases;
	            	}
	                listener.onPurchasesLoaded(pl);
	            }
	        }, listener_looper);
        }
    	
    }
	
    /**
     * 产品列表查询监听接口
     */
    public interface InventoryListener {
    	/**
    	 * 产品列表查询回调函数，出错时purchases为null
    	 * @param purchases 查询到的产品列表
    	 */
        void onPurchasesLoaded(ArrayList<Purchase> purchases);
    }
}
