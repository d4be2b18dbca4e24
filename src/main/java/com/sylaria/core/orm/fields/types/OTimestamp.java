package com.sylaria.core.orm.fields.types;

/**
 * Timestamp column, stored as text yyyy-MM-dd HH:mm:ss. Used only as a marker type in {@code OColumn}.
 */
public class OTimestamp {
}
