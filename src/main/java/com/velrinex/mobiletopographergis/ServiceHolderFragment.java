/*
 * Keeps a reference to MTGISService in a fragment with no view. setRetainInstance(true) keeps the
 * same fragment instance through activity recreation, so a service set with setService survives a
 * configuration change and getService returns it afterwards.
 */
package com.velrinex.mobiletopographergis;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class ServiceHolderFragment extends Fragment {

    // Holds reference to the topographer service
    public MTGISService service;

    public ServiceHolderFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
    }
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public MTGISService getService() {
        return service;
    }

    public void setService(MTGISService service) {
        this.service = service;
    }
}
