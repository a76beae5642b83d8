/*
 * Fetches group configurations from the PortalServer by id. A known id yields a GroupConfig with
 * its id and mobile URL through onSuccess, and an unknown id ends in onFailure. The callback
 * writes either case into one list.
 */
package com.dallania.config;

import static org.junit.Assert.assertEquals;

import com.dallania.LoadEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class GroupConfigFetcherTest {

    @Test
    public void fetchesAGroupByIdAndFailsForAnUnknownOne() throws Exception {
        PortalServer.start();
        final List<String> results = new ArrayList<>();
        GroupConfigFetcher.GroupConfigCallback callback = new GroupConfigFetcher.GroupConfigCallback() {
            @Override
            public void onSuccess(GroupConfig groupConfig) {
                results.add(groupConfig.getGroupId() + " " + groupConfig.mobileUrl);
            }

            @Override
            public void onFailure() {
                results.add("failure");
            }
        };
        GroupConfigFetcher.fetch(RuntimeEnvironment.getApplication(), 141, callback);
        // Waiting for the first result before the second fetch keeps the list in the same order as
        // the fetches.
        LoadEvents.await(() -> results.size() == 1);
        GroupConfigFetcher.fetch(RuntimeEnvironment.getApplication(), 999, callback);
        LoadEvents.await(() -> results.size() == 2);
        // The mobile URL is built from the group's host, and the id matches the one that was
        // fetched.
        assertEquals("141 https://portal.client.example/mobile/android", results.get(0));
        assertEquals("failure", results.get(1));
    }
}
