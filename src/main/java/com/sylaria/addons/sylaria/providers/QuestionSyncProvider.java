/*
 * Gives the inherited model provider the survey Question model's authority string, which is the
 * only behaviour it overrides.
 */
package com.sylaria.addons.sylaria.providers;

import com.sylaria.addons.sylaria.models.survey.Question;
import com.sylaria.core.orm.provider.BaseModelProvider;

public class QuestionSyncProvider extends BaseModelProvider {
    @Override
    public String authority() {
        return Question.AUTHORITY;
    }
}
