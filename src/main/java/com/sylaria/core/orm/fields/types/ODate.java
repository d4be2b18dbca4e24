package com.sylaria.core.orm.fields.types;

/**
 * Date column, stored as text (yyyy-MM-dd or yyyy-MM-dd HH:mm:ss). Used only as a marker type in {@code OColumn}.
 */
public class ODate {
}
