/*
 * Wraps the views of the activity_auth_webview layout so callers reach them as typed fields
 * instead of repeated lookups. Either inflate overload turns the layout resource into a view tree
 * and hands it to bind. bind resolves the retry button, error box, error text, progress bar and
 * web view by id and builds an immutable holder. Any missing view aborts binding with an exception
 * naming that id, so a layout edit that drops or renames one of these ids fails at bind time.
 */
package com.rallatra.smarthomepoweranalyzerandmanagementsystem.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rallatra.smarthomepoweranalyzerandmanagementsystem.R;

/**
 * Binding class for activity_auth_webview.xml.
 */
public final class ActivityAuthWebviewBinding implements ViewBinding {

    /**
     * Outer FrameLayout of the layout; the root handed to bind must be a FrameLayout, otherwise
     * the cast in bind throws ClassCastException.
     */
    private final FrameLayout rootView;

    public final Button btnRetry;
    public final LinearLayout errorBox;
    public final TextView errorText;
    public final ProgressBar progress;
    public final WebView webView;

    private ActivityAuthWebviewBinding(FrameLayout rootView,
                                       Button btnRetry,
                                       LinearLayout errorBox,
                                       TextView errorText,
                                       ProgressBar progress,
                                       WebView webView) {
        this.rootView = rootView;
        this.btnRetry = btnRetry;
        this.errorBox = errorBox;
        this.errorText = errorText;
        this.progress = progress;
        this.webView = webView;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityAuthWebviewBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent, so the root is inflated detached and without parent-supplied layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAuthWebviewBinding inflate(@NonNull LayoutInflater inflater,
                                                     @Nullable ViewGroup parent,
                                                     boolean attachToParent) {
        // The parent is passed only so the root gets layout params that fit it; attachment is left
        // false here and done by addView below when requested.
        View root = inflater.inflate(R.layout.activity_auth_webview, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityAuthWebviewBinding bind(@NonNull View root) {
        int id;

        // id is reassigned before each lookup so that whichever check fails hands missingId the id
        // that was actually absent; the first missing one in this order is the one reported.
        id = R.id.btnRetry;
        Button btnRetry = ViewBindings.findChildViewById(root, id);
        if (btnRetry == null) {
            throw new NullPointerException(missingId(root, id));
        }

        id = R.id.errorBox;
        LinearLayout errorBox = ViewBindings.findChildViewById(root, id);
        if (errorBox == null) {
            throw new NullPointerException(missingId(root, id));
        }

        id = R.id.errorText;
        TextView errorText = ViewBindings.findChildViewById(root, id);
        if (errorText == null) {
            throw new NullPointerException(missingId(root, id));
        }

        id = R.id.progress;
        ProgressBar progress = ViewBindings.findChildViewById(root, id);
        if (progress == null) {
            throw new NullPointerException(missingId(root, id));
        }

        id = R.id.webView;
        WebView webView = ViewBindings.findChildViewById(root, id);
        if (webView == null) {
            throw new NullPointerException(missingId(root, id));
        }

        return new ActivityAuthWebviewBinding(
                (FrameLayout) root,
                btnRetry,
                errorBox,
                errorText,
                progress,
                webView
        );
    }

    private static String missingId(View root, int id) {
        return "Missing required view with ID: " + root.getResources().getResourceName(id);
    }
}
