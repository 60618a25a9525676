/*
 * Shows a help page: it keeps the inflated layout's MarkdownView and, once the view exists,
 * renders a Markdown file bundled in the app's assets with a bundled CSS theme.
 */
package com.evnelor.app.blemulti.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evnelor.app.blemulti.R;

import us.feras.mdv.MarkdownView;

public class IssueFragment extends TitleFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.issue, null);

        markdownView = view.findViewById(R.id.markdownView);
        return view;
    }

    MarkdownView markdownView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both arguments are android_asset URLs, so hello.md and the CSS theme must be packaged
        // under assets at these paths.
        markdownView.loadMarkdownFile("file:///android_asset/hello.md", "file:///android_asset/markdown_css_themes/paperwhite.css");
    }

    @Override
    public String getTitle() {
        return "有疑问？";
    }
}
