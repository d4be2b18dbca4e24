package com.sylaria.addons.sylaria.controllers.surveys;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sylaria.R;
import com.sylaria.addons.sylaria.support.form.controls.widgets.ReviewItem;
import com.sylaria.core.orm.ODataRow;

/**
 * Last page of {@link SurveyActivity}: one ReviewItem (question, answer) per question of the
 * survey, page by page.
 */
public class SurveyReviewFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.survey_review, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SurveyActivity activity = (SurveyActivity) getActivity();
        ViewGroup items = (ViewGroup) view.findViewById(R.id.survey_review_container);
        for (ODataRow page : activity.getPages()) {
            for (ODataRow question : activity.getQuestions(page.getInt("_id"))) {
                ReviewItem item = new ReviewItem(activity);
                item.setName(question.getString("question"));
                String answer = activity.getAnswerText(page.getInt("_id"), question);
                item.setValue(answer != null ? answer : getString(R.string.survey_no_answer));
                items.addView(item);
            }
        }
    }
}
