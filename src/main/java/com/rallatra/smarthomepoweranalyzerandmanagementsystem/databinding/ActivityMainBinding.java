/*
 * Gives typed access to the views of the activity_main layout: a web view with its progress bar,
 * an error box with its text and two buttons, an offline banner and an offline preview image.
 * inflate creates the view tree and delegates to bind. bind resolves all eight child views by id
 * and throws on the first one absent, then casts the root to FrameLayout and fills the final
 * fields. A tree inflated elsewhere can also be handed to bind, but it must contain every one of
 * these ids.
 */
package com.rallatra.smarthomepoweranalyzerandmanagementsystem.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rallatra.smarthomepoweranalyzerandmanagementsystem.R;

/**
 * Binding class for activity_main.xml.
 */
public final class ActivityMainBinding implements ViewBinding {

    /**
     * Root of the tree; getRoot returns it so the whole layout can be installed or attached as one
     * view.
     */
    private final FrameLayout rootView;

    public final Button btnOpenBrowser;
    public final Button btnRetry;
    public final ImageView dashboardOfflinePreview;
    public final LinearLayout errorBox;
    public final TextView errorText;
    public final TextView offlineBanner;
    public final ProgressBar progress;
    public final WebView webView;

    private ActivityMainBinding(FrameLayout rootView,
                                Button btnOpenBrowser,
                                Button btnRetry,
                                ImageView dashboardOfflinePreview,
                                LinearLayout errorBox,
                                TextView errorText,
                                TextView offlineBanner,
                                ProgressBar progress,
                                WebView webView) {
        this.rootView = rootView;
        this.btnOpenBrowser = btnOpenBrowser;
        this.btnRetry = btnRetry;
        this.dashboardOfflinePreview = dashboardOfflinePreview;
        this.errorBox = errorBox;
        this.errorText = errorText;
        this.offlineBanner = offlineBanner;
        this.progress = progress;
        this.webView = webView;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as inflate(inflater, null, false): the result has no parent and no parent layout
        // params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // Inflating with attachToRoot false keeps the return value the layout root. With true,
        // LayoutInflater would return the parent instead, and bind would then run against the
        // parent rather than this layout.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // When attachToParent is true the caller must supply a non-null parent, since addView is
        // called on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        int id;

        // Lookups run alphabetically by field, from btnOpenBrowser first to webView last. A layout
        // missing both btnRetry and webView therefore reports only btnRetry.
        id = R.id.btnOpenBrowser;
        Button btnOpenBrowser = ViewBindings.findChildViewById(rootView, id);
        if (btnOpenBrowser == null) {
            throw new NullPointerException(missingId(rootView, id));
        }

        id = R.id.btnRetry;
        Button btnRetry = ViewBindings.findChildViewById(rootView, id);
        if (btnRetry == null) {
            throw new NullPointerException(missingId(rootView, id));
        }

        id = R.id.dashboardOfflinePreview;
        ImageView dashboardOfflinePreview = ViewBindings.findChildViewById(rootView, id);
        if (dashboardOfflinePreview == null) {
            throw new NullPointerException(missingId(rootView, id));
        }

        id = R.id.errorBox;
        LinearLayout errorBox = ViewBindings.findChildViewById(rootView, id);
        if (errorBox == null) {
            throw new NullPointerException(missingId(rootView, id));
        }

        id = R.id.errorText;
        TextView errorText = ViewBindings.findChildViewById(rootView, id);
        if (errorText == null) {
            throw new NullPointerException(missingId(rootView, id));
        }

        // errorText and offlineBanner share the TextView type, so only the id tells them apart.
        // Swapped ids in the layout would bind without error but wire the wrong views.
        id = R.id.offlineBanner;
        TextView offlineBanner = ViewBindings.findChildViewById(rootView, id);
        if (offlineBanner == null) {
            throw new NullPointerException(missingId(rootView, id));
        }

        id = R.id.progress;
        ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
        if (progress == null) {
            throw new NullPointerException(missingId(rootView, id));
        }

        id = R.id.webView;
        WebView webView = ViewBindings.findChildViewById(rootView, id);
        if (webView == null) {
            throw new NullPointerException(missingId(rootView, id));
        }

        // Each reference passed here has passed a null check above, so the public fields never
        // hold null.
        return new ActivityMainBinding(
                (FrameLayout) rootView,
                btnOpenBrowser,
                btnRetry,
                dashboardOfflinePreview,
                errorBox,
                errorText,
                offlineBanner,
                progress,
                webView
        );
    }

    /**
     * Reached only on the failure path. getResourceName throws Resources.NotFoundException if the
     * id is unknown to the root's resources.
     */
    private static String missingId(View rootView, int id) {
        return "Missing required view with ID: " + rootView.getResources().getResourceName(id);
    }
}
