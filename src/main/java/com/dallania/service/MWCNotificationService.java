package com.dallania.service;

import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;

/**
 * Queues bundles addressed to bound clients and asks the clients to fetch them
 * by broadcasting a status request.
 */

public class MWCNotificationService extends MultiClientService {

    /**
     * Messages wait here until flushQueue sends them; nothing else removes entries, and
     * onClientsChanged only checks whether the list is non-empty.
     */
    private ArrayList<PendingMessage> pendingMessages = new ArrayList<>();

    public static final int EVENT_CLIENT_MESSAGE = 4;

    public static final int STATUSBROADCAST_CLIENT_REQUEST = 5;

    final class PendingMessage
    {
        ClientInfo client;
        Message message;
    }

    private void broadcastStatus()
    {
        Message msg = Message.obtain(null, STATUSBROADCAST_CLIENT_REQUEST, 0, 0);

        sendToClients(null, msg);
    }

    /**
     * A newly registered client triggers a status broadcast only while messages are queued, so
     * every bound client learns there is something to fetch.
     */
    @Override
    protected final void onClientsChanged()
    {
        if ( pendingMessages.size() > 0 )
        {
            broadcastStatus();
        }
    }

    /**
     * The matching client is stored as the message's source, and sendToClients skips the source,
     * so a flush delivers the bundle to every other bound client and not to the one with this id.
     */
    public final void queueBundle(int clientID, Bundle args)
    {
        Message msg = Message.obtain(null, EVENT_CLIENT_MESSAGE, 0, 0);
        msg.setData(args);

        PendingMessage pending = new PendingMessage();
        // search for a clientInfo with this ID
        ClientInfo sendToMe = null;

        // No break: if several clients share the id, the last one the HashSet yields wins, and
        // that order is unspecified.
        for ( ClientInfo client : this.clients )
        {
            if ( client.clientId == clientID )
            {
                sendToMe = client;
            }
        }

        // save the client too
        pending.client = sendToMe;
        pending.message = msg;
        pendingMessages.add(pending);

        sendToMe = pending.client;

        boolean hasMoreClients = false;
        // see if any other client is bound
        for ( ClientInfo client : this.clients )
        {
            if ( sendToMe == null || client.clientId != sendToMe.clientId )
            {
                hasMoreClients = true;
                break;
            }
        }

        if ( hasMoreClients )
        {
            // it may well be that this client is the only client that is bound
            // when that happens, don't bother broadcasting the server status
            broadcastStatus();
        }
    }

    public final void flushQueue()
    {
        // A null source reaches all clients; otherwise every client with the source's id is
        // skipped.
        for ( PendingMessage pending : pendingMessages )
        {
            this.sendToClients(pending.client, pending.message);
        }

        // Cleared only after the loop, so the list is never modified while it is being iterated.
        pendingMessages.clear();
    }
}
