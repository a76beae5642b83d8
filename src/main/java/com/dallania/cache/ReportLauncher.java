package com.dallania.cache;

import android.content.Context;

import com.dallania.config.EventGroup;
import com.dallania.config.EventNode;
import com.dallania.config.GroupConfig;
import com.dallania.config.GroupNode;
import com.dallania.config.UrlBuilder;
import com.dallania.loader.LoadListener;
import com.dallania.loader.LoadRequest;
import com.dallania.loader.LoaderHandler;
import com.dallania.loader.RequestQueue;

import java.util.Locale;

public final class ReportLauncher {

    private static ReportLauncher instance = new ReportLauncher();
    private static GroupNode currentReport;

    public static synchronized ReportLauncher getInstance() {
        return instance;
    }

    /**
     * Builds the report URL one level at a time, and cacheType counts the levels appended. Each
     * level is added only if every earlier one was, so the count runs 0 to 6. For example, group 5
     * with event 12 and type 0 gives "?group=5&event=12" and cacheType 2.
     */
    public static void launch(
            Context context,
            GroupConfig group,
            GroupNode node,
            String compType,
            LoadListener handler) {
        // A null node does nothing and leaves currentReport unchanged.
        if (node == null) return;
        currentReport = node;
        String interestGroupUrl = group.mobileUrl;
        int cacheType = 0;
        if (node.getId() > 0) {
            cacheType++;
            interestGroupUrl = String.format(Locale.ENGLISH, "%s?group=%d", interestGroupUrl, node.getId());
            // A node with no children still has its single event read at index 0.
            if (!node.hasChildren()) {
                EventNode rawEvent = node.getChild(0);
                if (rawEvent.eventId > 0) {
                    cacheType++;
                    interestGroupUrl = String.format(Locale.ENGLISH, "%s&event=%d", interestGroupUrl, rawEvent.eventId);
                    if (node.getType() > 0) {
                        cacheType++;
                        interestGroupUrl = String.format(Locale.ENGLISH, "%s&ctype=%d", interestGroupUrl, rawEvent.getType());
                        if (rawEvent.conferenceId > 0) {
                            cacheType++;
                            interestGroupUrl = String.format(Locale.ENGLISH, "%s&conf=%d", interestGroupUrl, rawEvent.conferenceId);
                            if (rawEvent.moduleId > 0) {
                                cacheType++;
                                interestGroupUrl = String.format(Locale.ENGLISH, "%s&module=%d", interestGroupUrl, rawEvent.moduleId);
                                if (compType != null) {
                                    cacheType++;
                                    interestGroupUrl = String.format(Locale.ENGLISH, "%s&comptype=%s", interestGroupUrl, compType);
                                }
                            }
                        }
                    }
                }
            }
        }
        // A node with children always ends with cacheType 7, whatever the chain above reached.
        if (node.hasChildren()) {
            cacheType = 7;
            // The cast requires any node with children to be an EventGroup.
            EventGroup notes = (EventGroup)node;
            int lengtht = notes.children.size();
            String noteies = "";
            // Joins the positive extraFlags with commas, e.g. 3, 0, 8 gives "3,8". If none are
            // positive, "slides=" is sent empty.
            for (int i = 0; i < lengtht; i++) {
                EventNode simpleNote = notes.getChild(i);
                int noId = simpleNote.extraFlags;
                if (simpleNote.extraFlags > 0)
                    noteies += (noteies.isEmpty() ? "" : ",") + String.valueOf(noId);
            }
            interestGroupUrl = UrlBuilder.appendParams(interestGroupUrl, "slides=" + noteies);
            if (compType != null)
                interestGroupUrl = String.format(Locale.ENGLISH, "%s&comptype=%s", interestGroupUrl, compType);
        }
        LoadRequest request = new LoadRequest(
                context,
                group,
                UrlBuilder.create(interestGroupUrl, context),
                new LoaderHandler(handler));
        request.type = LoadRequest.TYPE_XML;
        // The loader receives the depth reached: 0 to 6, or 7 for a node with children.
        request.cacheId = cacheType;
        RequestQueue.getInstance().enqueue(request);
    }
}
