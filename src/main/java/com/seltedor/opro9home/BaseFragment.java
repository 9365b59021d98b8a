/*
 * Gives each app fragment a shared helper that hides the soft keyboard, and makes each fragment
 * name its log tag.
 */
package com.seltedor.opro9home;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments.
 */
public abstract class BaseFragment extends Fragment {

    public abstract String logTag();

    protected void hideKeyboard() {
        // Call only while attached, since the host activity supplies the focused view; with
        // nothing focused this does nothing.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
