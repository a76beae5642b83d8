package com.dallania.model;

public final class Frame extends Keyed {
    public String label;
    public int left;
    public int top;
    public int layer;
    public int priority;

    public Frame(int key) {
        super(key);
    }

}
