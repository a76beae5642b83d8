/*
 * Checks that UrlBuilder.create keeps the existing query and appends the app name and version,
 * with a space in the name encoded as "+".
 */
package com.dallania.config;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrlBuilderTest {

    @Test
    public void anAppNameWithASpaceIsEncodedIntoTheQuery() {
        Context context = RuntimeEnvironment.getApplication();
        AppConfig config = AppConfig.getInstance(context);
        String name = config.appName;
        // AppConfig.getInstance returns a shared object, so the changed name is put back in the
        // finally block for later tests.
        config.appName = "EAS Academy";
        try {
            UrlBuilder url = UrlBuilder.create("https://portal.client.example/mobile/android?login=1", context);
            assertEquals("https://portal.client.example/mobile/android?login=1&appname=EAS+Academy&appver=1.0", url.uri.toString());
        } finally {
            config.appName = name;
        }
    }
}
