/*
 * Client side of MultiClientService. The ServiceConnection casts the binder to LocalBinder, takes
 * the service object, gives this client the next id from a process-wide counter, registers the
 * messenger that the subclass supplies and then calls onConnected. Incoming messages reach
 * onMessage through ClientHandler, which holds its owner weakly. unbind drops this client's entry
 * from the service's client set before releasing the connection on the context.
 */
package com.dallania.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.dallania.config.WeakHandler;

public abstract class RemoteServiceClient {
    protected Messenger messenger;
    protected MultiClientService service;
    protected int clientId;
    /**
     * Static, so ids rise across every client instance in the process; the first id handed out is
     * 1 because of the pre-increment.
     */
    private static int nextClientId;
    boolean bound = false;

    public final class ClientHandler extends WeakHandler<RemoteServiceClient> {

        public ClientHandler(Looper looper, RemoteServiceClient owner) {
            super(looper, owner);
        }

        @Override
        public final void handleMessage(Message msg) {
            // The handler holds its owner only weakly, so once the owner is collected, messages
            // are dropped here.
            RemoteServiceClient object = reference.get();
            if ( object == null )
                return;

            object.onMessage(msg);
        }
    }

    public void onMessage(Message message)
    {

    }

    public void onConnected()
    {

    }

    // component to manage communication with service
    public RemoteServiceClient()
    {

    }

    protected ServiceConnection connection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder binder) {

            // The cast holds only when the binder is the in-process MultiClientService.LocalBinder
            // that onBind returns.
            MultiClientService.LocalBinder serviceLocalBinder =
                    (MultiClientService.LocalBinder) binder;
            service = serviceLocalBinder.getService();
            bound = true;

            clientId = ++nextClientId;
            // If messenger is still null here, the entry is stored anyway, and sendToClients skips
            // it because it checks for a null messenger.
            service.registerClient(messenger, clientId);

            onConnected();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            bound = false;
        }
    };

    public void unbind(Context context)
    {
        if ( bound )
        {
            // remove this client from the service's client list
            MultiClientService boundService = service;
            MultiClientService.ClientInfo found = null;
            // Matching is by id, so when several entries share this id, the last one found is
            // removed. The scan finishes before the remove, so the set is not changed while it is
            // being iterated.
            for ( MultiClientService.ClientInfo client : boundService.clients )
            {
                if ( client.clientId == clientId )
                {
                    found = client;
                }
            }
            if ( found != null )
            {
                boundService.clients.remove(found);
            }
            bound = false;
        }

        // Runs whether or not bound is set, so the connection is still released after
        // onServiceDisconnected has cleared bound.
        context.unbindService(connection);
    }
}
