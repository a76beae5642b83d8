/*
 * Binds to the Play Store in-app billing service and keeps its binder proxy in the public service
 * field, where the billing operations read it. connect starts an asynchronous bind. When the
 * system reports the connection, the proxy is stored and then onConnected runs, which a subclass
 * can override to start work once calls are possible. disconnect unbinds only after a bind that
 * was accepted.
 */
package com.dallania.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

public class BillingConnection {    
	//billing service, 应用用这个实例向支付服务器传递数据
    public IInAppBillingService service;	
    public Context context;
    //bindService是否成功
    private boolean bound;

    /**  
     * 服务连接回调， 应用传递此函数给bindService以处理连接事件, 这里实现了ServiceConnection接口
     */
    public ServiceConnection connection = new ServiceConnection() {
    	/**
    	 * 建立连接回调函数
    	 * @param name 组件名称
    	 * @param binder 绑定实例对象
    	 */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
        	
        	//设置service代理实例
            service = IInAppBillingService.Stub.asInterface(binder);
            //触发onConnected事件
            onConnected();
        }
        /**
         * 解除连接回调函数
         * @param name 组件名称
         */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
        	// Operations read this field at the moment they run, so it is null before the first
        	// connection and after the service drops.
        	service = null;
        }
    };
    /**
     * 连接事件回调函数
     */
    public void onConnected() {
    }

    /**
     * 绑定Play Store的支付服务
     * @param context 上下文环境
     */
    public void connect(Context context) {
        this.context = context;
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // Records whether bindService accepted the request; disconnect checks it, so unbindService
        // is never called for a bind that did not start.
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 解除绑定, 只在绑定成功时
     * @param context 上下文环境
     */
    public void disconnect(Context context) {
        if (bound) {
            bound = false;
            context.unbindService(connection);
        }
    }
}
