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
     * Builds the report URL one level at a time, and depth counts the levels appended. Each
     * level is added only if every earlier one was, so the count runs 0 to 6. For example, group 5
     * with event 12 and type 0 gives "?group=5&event=12" and depth 2.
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
        String reportUrl = group.mobileUrl;
        int depth = 0;
        if (node.getId() > 0) {
            depth++;
            reportUrl = String.format(Locale.ENGLISH, "%s?group=%d", reportUrl, node.getId());
            // A node with no children still has its single event read at index 0.
            if (!node.hasChildren()) {
                EventNode event = node.getChild(0);
                if (event.eventId > 0) {
                    depth++;
                    reportUrl = String.format(Locale.ENGLISH, "%s&event=%d", reportUrl, event.eventId);
                    if (node.getType() > 0) {
                        depth++;
                        reportUrl = String.format(Locale.ENGLISH, "%s&ctype=%d", reportUrl, event.getType());
                        if (event.conferenceId > 0) {
                            depth++;
                            reportUrl = String.format(Locale.ENGLISH, "%s&conf=%d", reportUrl, event.conferenceId);
                            if (event.moduleId > 0) {
                                depth++;
                                reportUrl = String.format(Locale.ENGLISH, "%s&module=%d", reportUrl, event.moduleId);
                                if (compType != null) {
                                    depth++;
                                    reportUrl = String.format(Locale.ENGLISH, "%s&comptype=%s", reportUrl, compType);
                                }
                            }
                        }
                    }
                }
            }
        }
        // A node with children always ends with depth 7, whatever the chain above reached.
        if (node.hasChildren()) {
            depth = 7;
            // The cast requires any node with children to be an EventGroup.
            EventGroup slides = (EventGroup)node;
            int count = slides.children.size();
            String slideIds = "";
            // Joins the positive slide ids with commas, e.g. 3, 0, 8 gives "3,8". If none are
            // positive, "slides=" is sent empty.
            for (int i = 0; i < count; i++) {
                int slideId = slides.getChild(i).slideId;
                if (slideId > 0)
                    slideIds += (slideIds.isEmpty() ? "" : ",") + slideId;
            }
            reportUrl = UrlBuilder.appendParams(reportUrl, "slides=" + slideIds);
            if (compType != null)
                reportUrl = String.format(Locale.ENGLISH, "%s&comptype=%s", reportUrl, compType);
        }
        LoadRequest request = new LoadRequest(
                context,
                group,
                UrlBuilder.create(reportUrl, context),
                new LoaderHandler(handler));
        request.type = LoadRequest.TYPE_XML;
        // The loader receives the depth reached: 0 to 6, or 7 for a node with children.
        request.reportDepth = depth;
        RequestQueue.getInstance().enqueue(request);
    }
}
