package com.sylaria.core.orm.fields.types;

/**
 * Integer column. Used only as a marker type in {@code OColumn}.
 */
public class OInteger {
}
