package com.sylaria.addons.sylaria.controllers.surveys;

import android.os.Bundle;

import com.github.dkharrat.nexusdialog.FormController;
import com.sylaria.R;
import com.sylaria.addons.sylaria.support.form.FormFragment;
import com.sylaria.core.orm.ODataRow;

/**
 * One page of the survey shown by {@link SurveyActivity}: a field per question of the page, in
 * question order. The values live in the activity's model of the page, so they survive Back and
 * Next.
 */
public class SurveyPageFragment extends FormFragment {
    private static final String KEY_PAGE_ID = "page_id";

    public static SurveyPageFragment newInstance(int pageId) {
        SurveyPageFragment fragment = new SurveyPageFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_PAGE_ID, pageId);
        fragment.setArguments(args);
        return fragment;
    }

    public int getPageId() {
        return getArguments().getInt(KEY_PAGE_ID);
    }

    @Override
    public int getLayout() {
        return R.layout.survey_page;
    }

    @Override
    public int getElementContainer() {
        return R.id.survey_form_container;
    }

    @Override
    protected void initForm() {
        SurveyActivity activity = (SurveyActivity) getActivity();
        FormController form = getFormController();
        form.setModel(activity.getPageModel(getPageId()));
        for (ODataRow question : activity.getQuestions(getPageId())) {
            form.addElement(activity.createController(question));
        }
    }
}
