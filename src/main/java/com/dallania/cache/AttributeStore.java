/*
 * Keeps attributes in a HashMap made on the first set call; values stays null until then.
 */
package com.dallania.cache;

import java.util.HashMap;

public final class AttributeStore implements AttributeSink {

    public HashMap values = null;

    @Override
    public void set(String key, Object value) {

        if (values == null)
            values = new HashMap();

        values.put(key, value);
    }
}
