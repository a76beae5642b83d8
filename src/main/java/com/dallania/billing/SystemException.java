package com.dallania.billing;

/**
 * @class SystemException
 * @brief 表示系统请求异常
 *
 */
public final class SystemException extends ResultException {
	/*
	 * 此异常定义的错误码
	 * SystemException:
	 *  -无效URL异常码：             -4
	 *  -购买请求未完成异常码：       -3
	 *  -系统异常码：          -2
	 *  -数据处理异常异常码：   -1
	 *  -成功码：             0
      */
	/**
	 * 构造函数（系统异常生成的异常对象）
	 * @param code 错误码
	 */
	public SystemException(int code){
		// Unlike ResponseException, codes are not normalized; unlisted codes are described as
		// Unknown.
		this(code, "");
	}
	
	/**
	 * 构造函数
	 * @param code 错误码
	 * @param detail 细节描述
	 */
	private SystemException(int code, String detail) {
		// Only the one-argument constructor is public, so detail is always empty for outside
		// callers.
		super(code, detail);
		source = "System";
	}
	
    /**
     * 获取异常描述
     * @return 返回异常描述
     */
	@Override
	protected final String describe() {
		if (code == 0) {
			return "OK";
		} else {
			switch (code) {
				case -1:
					return "Invalid JSON";
				case -2:
					return "System Error";
				case -3:
					return "Purchase Locked";
				case -4:
					return "Invalid URL";
				default:
					return "Unknown";
			}
		}
	}
}
