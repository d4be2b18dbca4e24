package com.sylaria.core.orm.fields.types;

/**
 * Selection column: stores the selection key as text. Used only as a marker type in {@code OColumn}.
 */
public class OSelection {
}
