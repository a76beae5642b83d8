/*
 * Bound service that keeps a set of registered clients, each a Messenger paired with an integer
 * id, and sends Messages out to them. Clients get the service object in-process through the
 * LocalBinder that onBind returns, then call registerClient, which adds the client and runs the
 * onClientsChanged hook that subclasses such as MWCNotificationService override. sendToClients
 * delivers a copy of a message to each client whose id differs from the source's, or to all
 * clients when the source is null.
 */
package com.dallania.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.HashSet;
import java.util.Set;

public abstract class MultiClientService extends Service {

    private final IBinder binder = new LocalBinder();

    /**
     * Package-visible because RemoteServiceClient.unbind removes entries directly. ClientInfo does
     * not override equals, so the set holds separate objects even when two share an id.
     */
    Set<ClientInfo> clients = new HashSet<>();

    public final class ClientInfo
    {

        public Messenger messenger;
        public int clientId;

        public ClientInfo(Messenger inMessenger, int inClientId)
        {
            messenger = inMessenger;
            clientId = inClientId;
        }
    }

    public final class LocalBinder extends Binder
    {
        public MultiClientService getService()
        {
            return MultiClientService.this;
        }
    }

    protected void onClientsChanged()
    {

    }

    public final void registerClient(Messenger messenger, int clientId)
    {
        ClientInfo clientInfo = new ClientInfo(messenger, clientId);

        clients.add(clientInfo);

        // Runs after the add, so an override already sees the new client in clients.
        this.onClientsChanged();
    }

    protected final void sendToClients(final ClientInfo source, final Message message)
    {
        // A RemoteException from one client does not stop delivery to the clients after it.
        for ( ClientInfo info : clients )
        {
            if (source == null || info.clientId != source.clientId){
                // a null source means sending to all clients
                if (info.messenger != null) {
                    // if source is null, all clients get the message
                    // otherwise, clients get message if they are not source
                    try {
                        // Each Messenger gets its own copy from Message.obtain(message), so the
                        // caller's instance is sent to nobody and stays the same for every client
                        // in the loop.
                        info.messenger.send(Message.obtain(message));
                    } catch (RemoteException e) {

                    }
                }
            }
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the system kills the service, it is not recreated unless new start
        // intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

}
