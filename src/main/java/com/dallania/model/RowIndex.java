/*
 * Ordered list of screens that stamps each screen with its list position as it is added.
 */
package com.dallania.model;

public class RowIndex extends OrderedList<Screen> {
    @Override
    public final void add(Screen screen) {
        screen.index = items.size();
        super.add(screen);
    }

}
