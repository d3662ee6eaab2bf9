/*
 * A placeholder fragment that inflates R.layout.blankfragment and tells its host once the view
 * exists by calling onReady. onAttach captures the host as the listener and throws if the host
 * does not implement BlankFragmentListener. onDetach clears the reference, so onViewCreated only
 * signals while the fragment is attached.
 */
package com.velrinex.mobiletopographergis.NavigationFragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velrinex.mobiletopographergis.R;

// Notifies its listener once its view has been created
public class BlankFragment extends Fragment {

    public interface BlankFragmentListener {
        void onReady();
    }

    public BlankFragmentListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BlankFragmentListener) {
            listener = (BlankFragmentListener)context;
        }
        else {
            // Failing at attach time means a host that does not implement the interface is
            // rejected before any lifecycle callback could need it.
            throw new RuntimeException(context.toString() + " must implement BlankFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.blankfragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewCreated runs after onCreateView has returned the inflated layout, so onReady fires
        // only once the view is available.
        if (listener != null) {
            listener.onReady();
        }
    }
}
