/*
 * Base for the app's fragments; runOnUiThread drops the action when the fragment has no activity,
 * e.g. after detaching.
 */
package de.welralia.lookup.ui.fragment.base;

import androidx.fragment.app.Fragment;

/**
 * The app's fragments.
 */
public class BaseFragment extends Fragment {

    /** Runs the action on the main thread, if the fragment is still attached to its activity. */
    protected void runOnUiThread(Runnable action) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(action);
        }
    }
}
