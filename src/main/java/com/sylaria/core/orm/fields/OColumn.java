/*
 * Describes one model column: its kind (a marker type class, or a related model with a relation
 * kind), constraints such as size, required and default, selection labels, and optional
 * computed-column settings. Models build columns with chained setters, and the name is filled in
 * later through setName. The table and sync code read the getters to decide what is stored on the
 * phone, what is sent to the server and which relations are followed.
 */
package com.sylaria.core.orm.fields;

import com.sylaria.core.orm.OModel;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * One column of a model, declared as a field of the model class (the field name is the column
 * name). Plain columns take a type from {@code fields.types}; relational columns take the related
 * model class and a {@link RelationType}. Setters return the column so that they can be chained.
 */
public class OColumn {

    /**
     * Kinds of relational columns.
     */
    public enum RelationType {
        ManyToOne, OneToMany, ManyToMany
    }

    /**
     * Null until setName is called; toString prints null before then.
     */
    private String mName;
    private String mLabel;
    private Class<?> mType;
    /**
     * Null for plain columns; a non-null kind is what the sync code treats as a relation to
     * follow.
     */
    private RelationType mRelationType;
    private int mSize = 0;
    private boolean mRequired = false;
    private boolean mFilterColumn = false;
    private boolean mLocalColumn = false;
    private Object mDefaultValue = null;
    private String mRelatedColumn = null;
    /**
     * Insertion-ordered, so getSelectionMap lists the keys in the order addSelection added them.
     */
    private LinkedHashMap<String, String> mSelection = new LinkedHashMap<>();
    // Functional (computed) column settings, filled from @Odoo.Functional by OModel.
    private String mFunctionalMethod = null;
    /**
     * An empty array rather than null, so the depends of a plain column can be looped over without
     * a check.
     */
    private String[] mFunctionalDepends = new String[0];
    private boolean mFunctionalStore = false;

    public OColumn(String label, Class<?> type) {
        mLabel = label;
        mType = type;
    }

    /**
     * For a relational column mType holds the related model class, which the sync code turns into
     * a model instance to reach the related table.
     */
    public OColumn(String label, Class<? extends OModel> relModel, RelationType type) {
        mLabel = label;
        mType = relModel;
        mRelationType = type;
    }

    public OColumn setName(String name) {
        mName = name;
        return this;
    }

    public String getName() {
        return mName;
    }

    public String getLabel() {
        return mLabel;
    }

    /**
     * The column type class (types.*) or, for a relational column, the related model class.
     */
    public Class<?> getType() {
        return mType;
    }

    /**
     * The relation kind, or null for a plain column.
     */
    public RelationType getRelationType() {
        return mRelationType;
    }

    public OColumn setSize(int size) {
        mSize = size;
        return this;
    }

    public OColumn setRequired() {
        mRequired = true;
        return this;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public OColumn setIsFilterColumn() {
        mFilterColumn = true;
        return this;
    }

    public boolean isFilterColumn() {
        return mFilterColumn;
    }

    public OColumn setDefaultValue(Object value) {
        mDefaultValue = value;
        return this;
    }

    public Object getDefaultValue() {
        return mDefaultValue;
    }

    public OColumn addSelection(String key, String label) {
        mSelection.put(key, label);
        return this;
    }

    /**
     * The label of a selection key, or null when the key is unknown.
     */
    public String getSelection(String key) {
        return mSelection.get(key);
    }

    /**
     * Returns the column's own map, not a copy, so changes made through it change the column's
     * selection.
     */
    public HashMap<String, String> getSelectionMap() {
        return mSelection;
    }

    /**
     * For a one2many: the related model's many2one column that points back to this model.
     */
    public OColumn setRelatedColumn(String inverseColumn) {
        mRelatedColumn = inverseColumn;
        return this;
    }

    public String getRelatedColumn() {
        return mRelatedColumn;
    }

    /**
     * A local column is kept only in the phone's table and never sent to the server.
     */
    public OColumn setLocalColumn() {
        mLocalColumn = true;
        return this;
    }

    public boolean isLocal() {
        return mLocalColumn;
    }

    /**
     * A filter {column, operator, value} on the rows of a one2many. The app reads no one2many
     * rows through it, so it is not kept.
     */
    public OColumn addDomain(String column, String operator, Object value) {
        return this;
    }

    public OColumn setFunctional(String method, String[] depends, boolean store) {
        mFunctionalMethod = method;
        mFunctionalDepends = depends;
        mFunctionalStore = store;
        return this;
    }

    public boolean isFunctional() {
        // The method name alone decides whether a column is computed; depends and store matter
        // only once it is set.
        return mFunctionalMethod != null;
    }

    public String getFunctionalMethod() {
        return mFunctionalMethod;
    }

    public String[] getFunctionalDepends() {
        return mFunctionalDepends;
    }

    public boolean isFunctionalStore() {
        return mFunctionalStore;
    }

    /**
     * True for the columns that have a column in the model's table (not one2many/many2many).
     */
    public boolean isStored() {
        // Example: a many2one is stored and a one2many is not. A computed column with store false
        // is not stored, with store true it is. A plain column always is.
        return mRelationType != RelationType.OneToMany && mRelationType != RelationType.ManyToMany
                && (!isFunctional() || mFunctionalStore);
    }

    @Override
    public String toString() {
        return "OColumn{" + mName + ", " + (mType != null ? mType.getSimpleName() : null)
                + (mRelationType != null ? ", " + mRelationType : "") + "}";
    }
}
