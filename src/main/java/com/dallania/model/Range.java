package com.dallania.model;

public final class Range extends Region {
    public int start;
    public int end;

    public Range() {
    }

}
