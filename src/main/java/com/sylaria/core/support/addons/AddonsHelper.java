/*
 * Collects the addons declared as OAddon fields of a subclass by reflection, so adding a non-null
 * field is enough to register an addon.
 */
package com.sylaria.core.support.addons;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of config.Addons: its OAddon fields, in declaration order, are the app's addons.
 */
public class AddonsHelper {

    /**
     * The OAddon fields of this object, the default addon first.
     */
    public List<OAddon> getAddons() {
        List<OAddon> addons = new ArrayList<>();
        // getClass().getDeclaredFields() sees only the fields that the concrete subclass itself
        // declares, not inherited ones.
        for (Field field : getClass().getDeclaredFields()) {
            if (!OAddon.class.isAssignableFrom(field.getType()))
                continue;
            try {
                field.setAccessible(true);
                OAddon addon = (OAddon) field.get(this);
                if (addon == null)
                    continue;
                // A default addon is inserted at index 0, so if several are marked default, the
                // last one found ends up first.
                if (addon.isDefault())
                    addons.add(0, addon);
                else
                    addons.add(addon);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return addons;
    }
}
