/*
 * Scene with module and number fields, extended by Range.
 */
package com.dallania.model;

public class Region extends Scene {
    public int module;
    public int number;

    public Region() {
    }
}
