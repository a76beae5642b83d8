package com.dallania.billing;

/**
 * @class ResultException
 * @brief 表示支付模块异常基类
 *
 */
public class ResultException extends Exception {
	//异常类型编码
    protected int code;
    //异常来源
    public String source = "Unknown";
    //异常细节描述
    protected String detail = "";

    public final int getCode() {
		return code;
	}
	/**
     * 获取结果描述
     * @return 返回结果描述
     */
    protected String describe()  {
  		// Subclasses override this to turn their own codes into text.
  		return "Unknown";
  	}

    /**
     * 构造函数
     * @param code 错误码
     * @param detail 细节描述
     */
    public ResultException(int code, String detail) {
    	this.code = code;
        this.detail = detail;
    }

    @Override
  	public String getMessage() {
    	// Format is source(code) description;detail, e.g. "Response(7) API Purchase already
    	// owned;" when detail is empty.
    	return source + "(" + code + ") " + describe() + ";" + detail;
    }
}
