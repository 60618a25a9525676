/*
 * Base fragment exposing a title; this one returns an empty string.
 */
package com.evnelor.app.blemulti.fragment;

import androidx.fragment.app.Fragment;

public class TitleFragment extends Fragment {

    public String getTitle() {
        return "";
    }
}
