package com.sylaria.core.orm.fields.types;

/**
 * Short text column (stored as text). Used only as a marker type in {@code OColumn}.
 */
public class OVarchar {
}
