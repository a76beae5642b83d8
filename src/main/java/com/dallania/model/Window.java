/*
 * Keyed rectangle with position, size, derived right and bottom edges, a list index, a title and a
 * type, plus attribute lists for children and scenes.
 */
package com.dallania.model;

public final class Window extends Keyed {
    public int x = 0;
    public int y = 0;
    public int right = 0;
    public int bottom = 0;
    public int width = 0;
    public int height = 0;
    public String title = "";
    public String type = "regular";
    public int index = 0;
    public AttributedList children = null;
    public AttributedList<Scene> scenes = null;
    private String tag = "";

    private Window(int key, int x, int y, int width, int height) {
        super(key);
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // The edges are fixed at construction: x=10 and width=30 give right=40. Later changes to x
        // or width leave right unchanged.
        this.right = x + width;
        this.bottom = y + height;
        // children always starts as an empty list, while scenes stays null.
        this.children = new AttributedList<>();
    }

    public Window(int key, int x, int y, int width, int height, int index) {
        this(key, x, y, width, height);
        this.index = index;
    }

    @Override
    public final String toString() {
        return String.format("x=%d y=%d w=%d h=%d index=%d type=%s title=%s", this.x, this.y, this.width, this.height, this.index, this.type, this.title);
    }

}
