/*
 * Connects a purchase load to PurchaseQueue: it installs the loaded list as the queue and starts
 * processing, or reports an empty queue at once.
 */
package com.dallania.billing;

import java.util.ArrayList;

/**
 * 检查未处理的purchase并处理它们
 * 
 * 
 */
public final class PurchaseQueueLoader implements PurchaseQuery.InventoryListener {
    final PurchaseQueue queue;
    final PurchaseQueue.PurchaseListener listener;
	/**
	 * 构造函数
	 * @param queue 队列
	 * @param listener 队列处理监听器
	 */
	public PurchaseQueueLoader(PurchaseQueue queue, final PurchaseQueue.PurchaseListener listener) {
		super();
		this.queue = queue;
		this.listener = listener;
	}

	@Override
	public final void onPurchasesLoaded(final ArrayList<Purchase> purchases) {
		// The queue takes the loaded list itself, which is null after a failed load.
		queue.queue = purchases;
	    if (purchases == null || purchases.size() == 0) {
	    	listener.onQueueEmpty();
	    } else {
	    	this.queue.processNext(listener);
	    }
	}
	
}
