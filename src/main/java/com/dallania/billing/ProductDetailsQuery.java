/*
 * Looks up the details of a single product id through the billing service and hands one Product or
 * an error to a listener. queryDetails sends the id as a one-element list from a worker thread via
 * runTask. The reply is then checked and parsed on the listener's Looper thread. Each failure path
 * calls onDetails with a null product and a ResultException.
 */
package com.dallania.billing;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

//通过产品id查询产品
public final class ProductDetailsQuery extends BillingOperation {
	/**
	 * 构造函数
	 * @param service 支付服务
	 * @param context 上下文环境
	 */
	public ProductDetailsQuery(BillingConnection service, Context context) {
		super(service, context);
	}
	/**
	 * 请求产品描述信息
	 * @param sku 产品id
	 * @param listener 响应对象
	 * @param listener_looper 回调执行的线程
	 */
    public final void queryDetails(final String sku, final DetailsListener listener, Looper listener_looper) {
        runTask(new BillingTask(){
            @Override
            public final TaskResult execute() {
                final Bundle request = new Bundle();
                final ArrayList<String> skus = new ArrayList<String>();
                skus.add(sku);
                request.putStringArrayList("ITEM_ID_LIST", skus);
                Bundle response = null;
                //查询服务响应数据
                try {
                    // API version 3 and item type "inapp" are fixed here. A RemoteException ends
                    // the task with a null response and SystemException(-2).
                    response = service.service.getSkuDetails(3, context.getPackageName(), "inapp", request);
                } catch (RemoteException e) {
                    return new TaskResult(response, new SystemException(-2));
                }
                return new TaskResult(response, null);
            }
            @Override
            public final void onPostExecute(TaskResult result) {
                Bundle response = (Bundle)result.result;
                if (response == null) {
                    listener.onDetails(null, result.error);
                    return;
                }
                //判断数据的完整性
                if (!response.containsKey("DETAILS_LIST")) {
            		// Without a details list, a nonzero service code is passed through, for
            		// example 4 gives ResponseException(4). A code of 0 with no list gives 9997,
            		// the invalid-product code.
            		int code = getResponseCode(response);
            		if (code != 0) {
	                    listener.onDetails(null, new ResponseException(code));
	                    return;
            		} else {
	                    listener.onDetails(null, new ResponseException(9997));
	                    return;
            		}
                }
                ArrayList<String> products = response.getStringArrayList("DETAILS_LIST");
                //无产品数据
                if (products.isEmpty()) {
                    listener.onDetails(null, new ResponseException(9997));
                    return;
                }
                // Only the first entry is read, since exactly one id was requested.
                String json = products.get(0);
                try {
                	Product product = new Product();
                    // getString and getLong throw JSONException when a key is missing, so any
                    // absent field ends in SystemException(-1) rather than a partly filled
                    // Product.
                    JSONObject object = new JSONObject(json);
                    //获取产品名称
                    product.productId = object.getString("productId");
                    //获取产品描述
                    product.description = object.getString("description");
                    //获取产品价格
                    product.price = object.getString("price");
                    //获取产品标题
                    product.title = object.getString("title");
                    //获取产品金额
                    product.priceAmountMicros = object.getLong("price_amount_micros");
                    //获取产品货币代码
                    product.priceCurrencyCode = object.getString("price_currency_code");
                    //获取产品类型
                    product.type = object.getString("type");
                    //判断获取产品与产品查询id一致性
 	                if (product.productId == null ||
 	                		!product.productId.equals(sku)) {
 	                    // A reply for a different id is rejected as 9997; for example, asking for
 	                    // "gold" and getting "silver" back.
 	                    listener.onDetails(null, new ResponseException(9997));
 	                    return;
 	                }
                    listener.onDetails(product, null);
                } catch (JSONException e) {
                    listener.onDetails(null, new SystemException(-1));
                }
            }                        
        }, listener_looper);
    }
    //产品监听器接口
    public interface DetailsListener {
    	/**
    	 * 产品查询回调函数
    	 * @param a_product 查询到的产品
    	 * @param a_error 异常
    	 */
        void onDetails(Product a_product, ResultException a_error);
    }
}
