package com.sylaria.core.orm.fields.types;

/**
 * Long text column. Used only as a marker type in {@code OColumn}.
 */
public class OText {
}
