package com.dallania.billing;

/**
 * @class ResponseException
 * @brief 表示支付响应异常
 *
 */
public final class ResponseException extends ResultException {
	/*
	 * 此异常定义的错误码
	 * ResponseException:
	 *  -成功码：            0
	 *  -用户取消支付异常码：  1
	 *  -网络异常码：        2
	 *  -billing服务版本错误异常码: 3
	 *  -内购产品不可用异常码:   4
	 *  -无效参数异常码:        5
	 *  -支付服务错误:      6
	 *  -已购买异常码:          7
	 *  -未购买异常码:   8
	 *  -服务器返回的错误码：   8xxx
	 *  -无效的token：         9996
	 *  -无效的产品：         9997
	 *  -通用响应异常码：     9999
     */
	/**
	 * 构造函数
	 * @param code 错误码
	 */
	public ResponseException(int code){
		this(code, "");
	}
	/**
	 * 构造函数
	 * @param code 错误码
	 * @param detail 细节描述
	 */
	public ResponseException(int code, String detail) {
		// Codes are normalized before they are stored, so getCode only returns 0-8, 8000-8999,
		// 9996, 9997 or 9999.
		super(normalizeCode(code), detail);
		source = "Response";
	}
	
	/**
	 * 修正错误码，当code非法时，修正为默认code（9999）
	 * @param code 错误码
	 * @return 返回修正后的错误码
	 */
	private static int normalizeCode(int code) {
		switch (code) {
		case 0:
			//请求成功的响应码
			return 0;
		// Codes 1 to 8 fall through to the shared return and are kept unchanged.
		case 1: // BILLING_RESPONSE_RESULT_USER_CANCELED	
			//用户取消
		case 2:	 // BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE	
			//api网络问题
		case 3: // BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
			//服务版本不支持
		case 4:	 // BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE	
			//指定物品不可用
		case 5: // BILLING_RESPONSE_RESULT_DEVELOPER_ERROR    
			//无效参数
		case 6:	// BILLING_RESPONSE_RESULT_ERROR	  
			//服务异常
		case 7:	// BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;	
			//已经购买
		case 8: // BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;	
			//未拥有
			return code;
	
		// Server codes are 8000 plus the server's errorno and are kept as is, e.g. errorno 12
		// gives 8012.
		default: {
			//服务器响应异常码
			if (code >= 8000 && code < 9000) {
				return code;
			}
			switch (code) {
				//非法的token
				case 9996: 
					//无效的产品
				case 9997: 
					//通用响应异常码
				case 9999: { 
					return code;
				}
				default: {
					// Anything else, including negative codes, becomes the generic 9999.
					return 9999;
				}
			}
		}
	} }

    /**
     * 获取异常描述
     * @return 返回异常描述
     */
	@Override
	protected final String describe() {
		if (code == 0) {
    		return "OK";
    	} else if (code >= 8000 && code < 9000) {
    		// Shows the server's own number, e.g. 8012 gives "Server Error (12)".
    		return "Server Error (" + (code - 8000) + ")";
    	} else {
			switch (code) {
				case 1: // BILLING_RESPONSE_RESULT_USER_CANCELED
					return "Canceled";
				case 2:	 // BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE	
					return "API Network connection is down";
				case 3: // BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE	
					return "API Billing API version is not supported";
				case 4:	 // BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE	
					return "API Item not available for purchase";
				case 5: // BILLING_RESPONSE_RESULT_DEVELOPER_ERROR        
					return "API Invalid arguments provided";
				case 6:	// BILLING_RESPONSE_RESULT_ERROR	        		
					return "API Fatal error";
				case 7:	// BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED	
					return "API Purchase already owned";
				case 8: // BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED	    
					return "API Purchase not owned";
				
				//非法的token
				case 9996: 
					return "Server return invalid token";
				//无效的产品
				case 9997: 
					return "Invalid Product";
					
				//通用响应异常
				case 9999: 
				default: 
					return "Unknown";
			}        		
    	}
	} 
}
