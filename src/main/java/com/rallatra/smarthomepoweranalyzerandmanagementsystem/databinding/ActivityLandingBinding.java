/*
 * Holds typed references to the views of the activity_landing layout: three buttons, two
 * guidelines, an overlay view and a title text. inflate builds the view tree from the layout
 * resource and passes it to bind. bind looks up each view by id and throws as soon as one is
 * absent. Only then does it cast the root to ConstraintLayout and store everything in final
 * fields, so a binding stays tied to the one view tree it was created from.
 */
package com.rallatra.smarthomepoweranalyzerandmanagementsystem.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.rallatra.smarthomepoweranalyzerandmanagementsystem.R;

/**
 * Binding class for activity_landing.xml.
 */
public final class ActivityLandingBinding implements ViewBinding {

    private final ConstraintLayout rootView;

    public final MaterialButton btnAbout;
    public final MaterialButton btnLogin;
    public final MaterialButton btnRegister;
    /**
     * Guidelines are looked up like any other child, so they must be present in the layout or
     * binding fails.
     */
    public final Guideline guideButtons;
    public final Guideline guideTitle;
    public final View overlay;
    public final TextView titleText;

    private ActivityLandingBinding(ConstraintLayout rootView,
                                   MaterialButton btnAbout,
                                   MaterialButton btnLogin,
                                   MaterialButton btnRegister,
                                   Guideline guideButtons,
                                   Guideline guideTitle,
                                   View overlay,
                                   TextView titleText) {
        this.rootView = rootView;
        this.btnAbout = btnAbout;
        this.btnLogin = btnLogin;
        this.btnRegister = btnRegister;
        this.guideButtons = guideButtons;
        this.guideTitle = guideTitle;
        this.overlay = overlay;
        this.titleText = titleText;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityLandingBinding inflate(@NonNull LayoutInflater inflater) {
        // Shortcut for a standalone root: no parent and no attachment.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLandingBinding inflate(@NonNull LayoutInflater inflater,
                                                 @Nullable ViewGroup parent,
                                                 boolean attachToParent) {
        // attachToRoot is always false in this call; the parent only lends layout params. The
        // explicit addView below does the attaching, so the value passed to bind stays the
        // inflated layout root rather than the parent.
        View root = inflater.inflate(R.layout.activity_landing, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityLandingBinding bind(@NonNull View rootView) {
        int id;

        // Checks run in the order btnAbout, btnLogin, btnRegister, guide_buttons, guide_title,
        // overlay, titleText. If both btnLogin and titleText were missing, the message would name
        // btnLogin only, since the first failure throws.
        id = R.id.btnAbout;
        MaterialButton btnAbout = ViewBindings.findChildViewById(rootView, id);
        if (btnAbout == null) {
            throw new NullPointerException(missingId(rootView, id));
        }

        id = R.id.btnLogin;
        MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
        if (btnLogin == null) {
            throw new NullPointerException(missingId(rootView, id));
        }

        id = R.id.btnRegister;
        MaterialButton btnRegister = ViewBindings.findChildViewById(rootView, id);
        if (btnRegister == null) {
            throw new NullPointerException(missingId(rootView, id));
        }

        id = R.id.guide_buttons;
        Guideline guideButtons = ViewBindings.findChildViewById(rootView, id);
        if (guideButtons == null) {
            throw new NullPointerException(missingId(rootView, id));
        }

        id = R.id.guide_title;
        Guideline guideTitle = ViewBindings.findChildViewById(rootView, id);
        if (guideTitle == null) {
            throw new NullPointerException(missingId(rootView, id));
        }

        id = R.id.overlay;
        // overlay is typed as plain View, so any view type carrying this id satisfies the lookup.
        View overlay = ViewBindings.findChildViewById(rootView, id);
        if (overlay == null) {
            throw new NullPointerException(missingId(rootView, id));
        }

        id = R.id.titleText;
        TextView titleText = ViewBindings.findChildViewById(rootView, id);
        if (titleText == null) {
            throw new NullPointerException(missingId(rootView, id));
        }

        // The cast comes after all lookups, so a wrong root type surfaces as ClassCastException
        // only when every id was found.
        return new ActivityLandingBinding(
                (ConstraintLayout) rootView,
                btnAbout,
                btnLogin,
                btnRegister,
                guideButtons,
                guideTitle,
                overlay,
                titleText
        );
    }

    /**
     * getResourceName yields the full package:type/entry name, so the message points at the exact
     * missing entry, for example one ending in id/overlay.
     */
    private static String missingId(View rootView, int id) {
        return "Missing required view with ID: " + rootView.getResources().getResourceName(id);
    }
}
