/*
 * Declares one method for storing a value under a string key.
 */
package com.dallania.cache;

public interface AttributeSink {
    void set(String key, Object value);
}
