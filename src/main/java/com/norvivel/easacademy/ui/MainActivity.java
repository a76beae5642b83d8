/*
 * Sets this activity's content configuration: loads the shared AppConfig, creates a GroupConfig if
 * none is set, configures it, then saves it through this activity.
 */
package com.norvivel.easacademy.ui;

import com.dallania.config.AppConfig;
import com.dallania.config.GroupConfig;
import com.dallania.ui.BaseGroupActivity;

public class MainActivity extends BaseGroupActivity {

    @Override
    public final void initContent() {
        config = AppConfig.getInstance(getApplicationContext());

        if (group == null)
            group = new GroupConfig();
        group.configure(141, "eas", "portal.client.example");
        group.saveGroup(this);
    }
}
