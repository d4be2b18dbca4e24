/*
 * Row layout that shows a name and a value in two text views inflated from review_item_layout.
 */
package com.sylaria.addons.sylaria.support.form.controls.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylaria.R;

public class ReviewItem extends LinearLayout {
    private TextView name;
    private TextView value;

    public ReviewItem(Context context) {
        super(context);

        // With attachToRoot true, the inflated children are added to this layout and inflate
        // returns this layout. The lookups below therefore search this row's own children.
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.review_item_layout, this, true);
        name = (TextView) view.findViewById(R.id.name);
        value = (TextView) view.findViewById(R.id.value);
    }

    public void setName(String name) {
        this.name.setText(name);
    }

    public void setValue(String value) {
        this.value.setText(value);
    }
}
