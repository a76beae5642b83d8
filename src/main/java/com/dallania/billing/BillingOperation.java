/*
 * Base for billing operations that call the bound service away from the caller's thread. runTask
 * runs a task's execute on a new thread, then posts onPostExecute to the given Looper's thread
 * with the value and error carried in a TaskResult. getResponseCode reads the service's result
 * code from a reply Bundle and treats a missing code as success.
 */
package com.dallania.billing;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * 支付处理基类
 *
 */
public class BillingOperation {
	/**
	 * 支付连接
	 */
	protected BillingConnection service;
    /**
     * 上下文环境
     */
	protected Context context;
	
	/**
	 * 构造函数
	 * @param service 支付服务
	 * @param context 上下文环境
	 */
	public BillingOperation(BillingConnection service, Context context) {
		this.service = service;
		this.context = context;
	}

	/**
	 * 获取bundle中的响应码
	 * @param bundle 数据对象
	 * @return 返回响应码，没有响应码时返回0
	 */
	protected static int getResponseCode(final Bundle bundle) {
		// An absent code counts as 0, which callers treat as success. A Long is narrowed to int,
		// and any other type throws an unchecked exception.
		final Object code = bundle.get("RESPONSE_CODE");
		if (code == null) {
			return 0;
		} else if (code instanceof Integer) {
			return ((Integer) code).intValue();
		} else if (code instanceof Long) {
			return (int) ((Long) code).longValue();
		} else {
			throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
		}
	}
	
    /**
     * 支付任务工作接口
     */
	protected interface BillingTask {
		 TaskResult execute();
		 void onPostExecute(TaskResult result);
	}

	/**
	 * 执行支付任务
	 * @param task 支付任务
	 * @param looper 执行线程
	 * @return 返回线程对象
	 */
    protected final Thread runTask(final BillingTask task, Looper looper) {

        // The Handler wraps the given Looper, so onPostExecute runs on that Looper's thread rather
        // than on the worker thread.
        final Handler handler = new Handler(looper);
        final Thread t = new Thread(new Runnable() {
            @Override
            public final void run() {
                final TaskResult r = task.execute();
                //指定looper线程执行消息
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                    	task.onPostExecute(r);
                    }                	
                });
            }
        });
        //启动线程，执行支付任务
        t.start();
        return t;
    }
    
    /**
     * 线程任务执行结果的封装类
     */
    final protected class TaskResult {
    	/**
    	 * 构造函数
    	 * @param a_result 任务处理结果对象
    	 * @param e 任务处理异常对象
    	 */
    	public TaskResult(Object a_result, ResultException e) {
			result = a_result;
			error = e;
		}
    	//任务处理结果对象
        public Object result = null;
        //任务异常对象
        public ResultException error;
    }
}
