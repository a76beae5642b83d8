/*
 * Adapter used by abandonPurchase. It passes the HTTP reply to handleVerifyResponse with the
 * stored verifier and listener.
 */
package com.dallania.billing;

final public class VerifyResponseHandler2 implements ReceiptVerifier.ResponseHandler {
	final ReceiptVerifier verifier;
	final ReceiptVerifier.VerifyListener listener;
	
	public VerifyResponseHandler2(ReceiptVerifier a_verifier, ReceiptVerifier.VerifyListener a_listener) {
		super();
		this.verifier = a_verifier;
		this.listener = a_listener;
	}

	/**
	 * 响应处理
	 * @param a_result 响应对象
	 */
	@Override
	public final void onResponse(ReceiptVerifier.HttpResponse a_result) {
		ReceiptVerifier.handleVerifyResponse(verifier, listener, a_result);
	}

}
