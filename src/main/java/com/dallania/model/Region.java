package com.dallania.model;

public class Region extends Scene {
    public int row;
    public int column;

    public Region() {
    }
}
