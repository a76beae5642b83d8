/*
 * Ordered list of scenes that also carries one media reference of its own.
 */
package com.dallania.model;

public class Stage extends OrderedList<Scene> {
    public MediaRef source;

    public Stage() {
    }

}
