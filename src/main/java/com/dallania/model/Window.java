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

    /**
     * right and bottom are computed only here, and findAt relies on them. For example, x=10 with
     * width=50 gives right=60. Changing x, y, width or height later does not update them.
     */
    private Window(int key, int x2, int y2, int width2, int height2) {
        super(key);
        this.x = x2;
        this.y = y2;
        this.width = width2;
        this.height = height2;
        this.right = x2 + width2;
        this.bottom = y2 + height2;
        this.children = new AttributedList<>();
    }

    public Window(int key, int x2, int y2, int width2, int height2, int index2) {
        this(key, x2, y2, width2, height2);
        this.index = index2;
    }

    @Override
    public final String toString() {
        return String.format("x=%d y=%d w=%d h=%d index=%d type=%s title=%s", Integer.valueOf(this.x), Integer.valueOf(this.y), Integer.valueOf(this.width), Integer.valueOf(this.height), Integer.valueOf(this.index), this.type, this.title);
    }

}
