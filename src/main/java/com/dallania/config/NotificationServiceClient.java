/*
 * Client end of a bound link to MWCNotificationService, built on RemoteServiceClient. bindService
 * creates a Messenger whose handler runs on the main looper and binds with no flags, so this
 * binding does not create the service by itself. onMessage routes service messages: a status
 * request flushes the service queue when ready, client messages go to onData, and anything else
 * goes to the base class. sendToService hands a bundle to the service queue under this client's
 * id.
 */
package com.dallania.config;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.dallania.service.MWCNotificationService;
import com.dallania.service.RemoteServiceClient;

public class NotificationServiceClient extends RemoteServiceClient {
    @Override
    public void onConnected() {
        super.onConnected();
    }
    
    public void onData(Bundle data) { }
    
    @Override
    public void onMessage(Message msg) {
        // Since isServiceReady returns false here, a status request reaches the break and does
        // nothing unless a subclass overrides isServiceReady.
        switch(msg.what) {
            case MWCNotificationService.STATUSBROADCAST_CLIENT_REQUEST:
                if(this.isServiceReady()) {
                    ((MWCNotificationService)this.service).flushQueue();
                    return;
                }
            break;

            case MWCNotificationService.EVENT_CLIENT_MESSAGE:
                this.onData(msg.getData());
            break;
            
            default:
                super.onMessage(msg);
            break;
        }
    }
    
    public final void bindService(Context context) {
        // Both branches pass the main looper, because on the main thread myLooper is the main
        // looper.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            this.messenger = new Messenger(new ClientHandler(Looper.myLooper(), this));
        } else {
            this.messenger = new Messenger(new ClientHandler(Looper.getMainLooper(), this));
        }
        Intent i = new Intent(context, MWCNotificationService.class);
        
        context.bindService(i, this.connection, 0);
    }
    
    @Override
    public final void unbind(Context context) {
        super.unbind(context);
    }
    
    public boolean isServiceReady() {
        return false;
    }
    
    /**
     * Casts the inherited service field, so it must hold an MWCNotificationService instance when
     * this is called.
     */
    public final void sendToService(Bundle data) {
        ((MWCNotificationService)this.service).queueBundle(this.clientId, data);
    }
}
