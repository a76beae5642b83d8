/*
 * IdentifiedList of profiles that can produce a new list holding only the profiles with a given
 * presentation id.
 */
package com.dallania.model;

import java.util.Iterator;

public final class ProfileList extends IdentifiedList {
    public final ProfileList filterByPresentation(int presentationId) {
        ProfileList list = new ProfileList();
        Iterator it = this.items.iterator();
        while (it.hasNext()) {
            Profile profile = (Profile) it.next();
            if (profile.presentationId == presentationId) {
                list.addItem(profile);
            }
        }
        // addItem only marks the new list dirty, so rebuilding here leaves its key table ready for
        // findById.
        list.rebuildIds();
        return list;
    }

}
