package com.dallania.error;

/**
 * <p>
 * 表示支付校验异常<br/>
 * </p> 
 * 
 */
public final class VerificationException extends BillingException {
	/**
	 * 构造函数:无
	 */
	public VerificationException() {
		// A final subclass, so callers catching BillingException also receive this failure.
		super();
	}
}
