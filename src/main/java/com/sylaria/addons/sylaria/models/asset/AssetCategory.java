/*
 * Local model for "sylaria.asset_category" that forms a category tree. category_id points to the
 * parent, and child_ids lists the rows whose category_id is this one. A category may also belong
 * to a company.
 */
package com.sylaria.addons.sylaria.models.asset;

import android.content.Context;

import com.sylaria.base.addons.res.ResCompany;
import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.orm.fields.types.OVarchar;
import com.sylaria.core.support.OUser;

public class AssetCategory extends OModel {
    OColumn name = new OColumn("Category Name", OVarchar.class);
    OColumn company_id = new OColumn("Company", ResCompany.class, OColumn.RelationType.ManyToOne);
    OColumn category_id = new OColumn("Parent Category", AssetCategory.class, OColumn.RelationType.ManyToOne);
    /**
     * Filled from rows whose category_id refers back to this category.
     */
    OColumn child_ids = new OColumn("Sub Category", AssetCategory.class, OColumn.RelationType.OneToMany).setRelatedColumn("category_id");
    public AssetCategory(Context context, OUser user) {
        super(context, "sylaria.asset_category", user);
    }
}
