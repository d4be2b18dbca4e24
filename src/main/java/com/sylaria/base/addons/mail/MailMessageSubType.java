/*
 * Local ORM model bound to the server model mail.message.subtype. It stores only a varchar Name
 * column. TAG is the class's simple name.
 */
package com.sylaria.base.addons.mail;

import android.content.Context;

import com.sylaria.core.orm.OModel;
import com.sylaria.core.orm.fields.OColumn;
import com.sylaria.core.orm.fields.types.OVarchar;
import com.sylaria.core.support.OUser;

public class MailMessageSubType extends OModel {

    public static final String TAG = MailMessageSubType.class.getSimpleName();

    OColumn name = new OColumn("Name", OVarchar.class);

    public MailMessageSubType(Context context, OUser user) {
        super(context, "mail.message.subtype", user);
    }
}
