/*
 * ImageListAdapter calls this after a deletion, passing the position the item held.
 */
package com.sylaria.addons.sylaria.support.listview;

public interface ItemDeletedListener {
    void onItemDeleted(int position);
}
