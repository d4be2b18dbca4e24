package com.sylaria.core.orm.fields.types;

/**
 * Date-time column, stored as text yyyy-MM-dd HH:mm:ss. Used only as a marker type in {@code OColumn}.
 */
public class ODateTime {
}
