/*
 * Cancels pending OkHttpClientManager requests tagged with the concrete subclass's name whenever
 * any fragment extending this one detaches.
 */
package com.quatalio.gamehelp;

import android.support.v4.app.Fragment;

import com.quatalio.gamehelp.utils.OkHttpClientManager;

public class BaseFragment extends Fragment {

    @Override
    public void onDetach() {
        super.onDetach();
        OkHttpClientManager.cancel(getClass().getName());
    }
}
