/*
 * Checked exception with no message; VerificationException extends it.
 */
package com.dallania.error;

/**
 * 表示支付模块异常基类
 *
 */
public class BillingException extends Exception {
	/**
	 * 构造函数:无
	 */
	public BillingException() {
		super();
	}
}
