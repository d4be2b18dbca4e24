package com.sylaria.core.orm.fields.types;

/**
 * Boolean column, stored as "true"/"false". Used only as a marker type in {@code OColumn}.
 */
public class OBoolean {
}
