/*
 * Base fragment that inflates the subclass's layout and, once the view exists, creates a
 * FormController. It lets the subclass fill the form through initForm, then renders the form's
 * views into the subclass's element container. getFormController, getModel and getView only return
 * usable values after onViewCreated has run.
 */
package com.sylaria.addons.sylaria.support.form;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.github.dkharrat.nexusdialog.FormController;
import com.github.dkharrat.nexusdialog.FormModel;

public abstract class FormFragment extends Fragment {
    private View mView;
    private FormController formController;

    public abstract int getLayout();

    public abstract int getElementContainer();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayout(), container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mView = view;

        // Keeps the soft keyboard hidden at first and resizes the window when it appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // init the work form for Nexus dialog
        formController = new FormController(getActivity());

        // initForm must run after the controller exists and before recreateViews, so the fields it
        // adds get drawn.
        initForm();

        recreateViews();
    }

    protected abstract void initForm();

    protected void recreateViews() {
        ViewGroup containerView = (ViewGroup) mView.findViewById(getElementContainer());
        // If the layout lacks the container id, nothing is rendered and no error is raised.
        if (containerView != null)
            formController.recreateViews(containerView);
    }

    public FormController getFormController() {
        return formController;
    }

    public FormModel getModel() {
        return formController.getModel();
    }

    @Override
    public View getView() {
        // Returns the view stored in onViewCreated, which is null before that call.
        return mView;
    }
}
