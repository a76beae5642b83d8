/*
 * Fills in AppConfig's branding for this app: identifiers, display name, contact address, splash
 * and bar colors, and two payload objects, all set after the base constructor runs.
 */
package com.norvivel.easacademy.util;

import android.content.Context;
import android.graphics.Color;

import com.norvivel.easacademy.config.EncodedPayloadOne;
import com.norvivel.easacademy.config.EncodedPayloadTwo;
import com.dallania.config.AppConfig;

public class MultinavAppConfigDefinition extends AppConfig {

    public MultinavAppConfigDefinition(Context context) {
        super(context);

        appTag = "easacademy";
        appName = "easacademy";
        displayName = "Learning Portal";
        contactEmail = "support@portal.client.example";
        // Color.argb takes alpha first, and 255 makes each color opaque.
        splashBackgroundColor= Color.argb(255,85, 85, 85);
        splashTextColor= Color.argb(255,255, 255, 255);
        barColor = Color.argb(255,236, 28, 3108);

        primaryPayload = new EncodedPayloadOne();
        secondaryPayload = new EncodedPayloadTwo();
    }
}
