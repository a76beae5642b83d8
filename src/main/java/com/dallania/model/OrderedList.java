/*
 * AttributedList with an order number, which Profile.replaceSetting sets to the profile's key.
 */
package com.dallania.model;

public class OrderedList<T> extends AttributedList<T> {
    public int order;

    public OrderedList() {
    }

}
