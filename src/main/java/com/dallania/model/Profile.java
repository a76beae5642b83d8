package com.dallania.model;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class Profile extends Keyed {
    public int presentationId;
    public String name;
    public URI posterUri;
    public List<OrderedList<?>> settings = new ArrayList<>();

    public Profile(int key) {
        super(key);
    }

    public final int getSettingCount() {
        return settings.size();
    }

    public final OrderedList<?> getSetting(int index) {
        return settings.get(index);
    }

    /**
     * Keeps at most one setting list per exact class. A list of the same class is removed, and
     * list is appended at the end with this profile's key in order.
     */
    public final OrderedList<?> replaceSetting(OrderedList<?> list) {
        OrderedList<?> exist = null;
        Iterator<OrderedList<?>> i = settings.iterator();
        while (true) {
            if (i.hasNext()) {
                OrderedList<?> tmp = i.next();
                if (list.getClass() == tmp.getClass()) {
                    exist = tmp;
                    break;
                }
            } else {
                break;
            }
        }
        // When nothing matched, exist is null, and removing null leaves settings unchanged.
        settings.remove(exist);
        list.order = getKey();
        settings.add(list);
        return list;
    }

    /**
     * Matches the exact class only, so a subclass of clazz is not returned.
     */
    public final OrderedList<?> findSetting(Class<? extends OrderedList<?>> clazz) {
        for (OrderedList<?> tmp : settings) {
            if (tmp.getClass().equals(clazz)) {
                return tmp;
            }
        }
        return null;
    }

}
