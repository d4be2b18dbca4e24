/*
 * Supplies the AssignmentRequest model to the shared image-list screen, creating it on the first
 * call and returning that same instance afterwards.
 */
package com.sylaria.addons.sylaria.controllers.assignment;

import com.sylaria.addons.sylaria.models.assignment.AssignmentRequest;
import com.sylaria.addons.sylaria.support.base.ImageListActivityBase;
import com.sylaria.core.orm.OModel;

public class WOReqImageList extends ImageListActivityBase {

    private AssignmentRequest model;

    @Override
    public OModel getModel() {
        if(model == null){
            model = new AssignmentRequest(this, null);
        }
        return model;
    }
}
