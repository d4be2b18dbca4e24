/*
 * Registers the asset and assignment controllers as addons, with Assets marked as the default
 * through setDefault.
 */
package com.sylaria.config;

import com.sylaria.addons.sylaria.controllers.asset.Assets;
import com.sylaria.addons.sylaria.controllers.assignment.Assignments;
import com.sylaria.core.support.addons.AddonsHelper;
import com.sylaria.core.support.addons.OAddon;

public class Addons extends AddonsHelper {
    OAddon assets = new OAddon(Assets.class).setDefault();
    OAddon wo = new OAddon(Assignments.class);
}
