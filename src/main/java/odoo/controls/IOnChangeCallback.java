/*
 * One-method callback for value picks; the receiver, not the field, decides which value gets set.
 */
package odoo.controls;

import com.sylaria.core.orm.ODataRow;

/**
 * Told when the user picks a value in an {@link OField}; for a many2one field the row is the
 * picked related record (with its local "_id").
 */
public interface IOnChangeCallback {
    void onValueChange(ODataRow row);
}
