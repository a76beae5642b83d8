/*
 * Works through unconsumed in-app purchases one at a time, confirming each with the app's server
 * and then consuming it. resolve loads the purchases through PurchaseQuery with a
 * PurchaseQueueLoader, which installs the list as queue and calls processNext. processNext takes
 * the head item, verifies it with ReceiptVerifier, consumes it through PurchaseFlow on success,
 * reports the outcome and moves on to the next item. The run ends with onQueueEmpty. bind must
 * supply the connection before resolve, because each step passes the service field along.
 */
package com.dallania.billing;

import android.content.Context;
import android.os.Looper;

import com.dallania.config.GroupConfig;

import java.util.ArrayList;

public final class PurchaseQueue {
    public Context context;
    public BillingConnection service;	

    ArrayList<Purchase> queue;
	private GroupConfig config;

	public PurchaseQueue(Context context, GroupConfig config) {
		super();
		this.context = context;
        this.config = config;
		queue = new ArrayList<Purchase>();
	}

	/**
	 * 设置支付连接
	 * @param service 支付连接
	 */
	public final void bind(BillingConnection service) {
		this.service = service;
	}

	/**
	 * 加载未处理的购买记录, 然后逐个处理
	 * @param listener 监听器
	 * @param looper 回调执行的线程
	 */
	public final void resolve(PurchaseListener listener, Looper looper) {
		new PurchaseQuery(service, context).queryPurchases("inapp", new PurchaseQueueLoader(this, listener), looper);
	}

    /**
     * 处理下一项目队列，直到全部处理完
     * @param listener 监听器
     */
    protected final void processNext(final PurchaseListener listener) {
    	if (queue.size() > 0) {
    		final Purchase purchase = queue.get(0);
    		// The item is removed before its asynchronous work starts, so the next call sees only
    		// the rest of the list.
    		queue.remove(0);
    		
        	// Wraps the caller's listener so each outcome also advances the queue. Its own
        	// onQueueEmpty is not called; the final empty callback comes from the else branch
        	// below.
        	final PurchaseListener queueListener = new PurchaseQueue.PurchaseListener () {
        
				@Override
				public final void onPurchased(final Purchase purchase) {
			        listener.onPurchased(purchase);
			        processNext (listener);
				}

				@Override
				public final void onPurchaseFailed(final Purchase purchase, final ResultException error) {
			        listener.onPurchaseFailed(purchase, error);
			        processNext (listener);       
				}

				@Override
				public final void onQueueEmpty() {
				}
        	};
        	final PurchaseFlow flow = new PurchaseFlow(service, context);
        	final ReceiptVerifier verifier = new ReceiptVerifier(config);
    		
    		// The purchase's developer payload is sent as the server token, its order id as the
    		// transaction id and its purchase token as the receipt.
    		verifier.verifyPurchase(context, 
    					purchase.developerPayload, 
    					purchase.orderId, 
    					purchase.purchaseToken, 
    					new ReceiptVerifier.VerifyListener() {
    						@Override
    						public final void onVerifyError(ResultException error) {
    							queueListener.onPurchaseFailed(purchase, error);
    							
    						}
    
    						@Override
    						public final void onVerifySuccess(String a_token) {
    							// The consume result is delivered on the thread running this
    							// callback, so the queue keeps stepping on one thread.
    							try {
    								//服务器验证通过后消耗该购买
									flow.consume(purchase, 
											new PurchaseFlow.ConsumeListener (){
												@Override
												public final void onConsumed(ResultException error) {
													if (error == null) {
														queueListener.onPurchased(purchase);
													} else {
														queueListener.onPurchaseFailed(purchase, error);
													}
												}
											}, 
											Looper.myLooper());
								} catch (ResultException e) {
									// consume throws before any work for a non in-app item or a
									// missing token. That purchase counts as failed and the queue
									// continues.
									queueListener.onPurchaseFailed(purchase, e);
								}
    						}
    		});
    	} else {
    		listener.onQueueEmpty();
    	}
    }
    /**
     * 处理购买队列接口
     */
    public interface PurchaseListener {
        /**
         * 购买成功回调函数
         * @param purchase 购买对象实例
         */
        void onPurchased(Purchase purchase);
        /**
         * 购买失败回调函数
         * @param error 购买异常对象
         * @param purchase 购买对象实例
         */
        public void onPurchaseFailed(Purchase purchase, ResultException error);

        /**
         * 处理完所有队列回调函数
         */
        public void onQueueEmpty();
    }
}
