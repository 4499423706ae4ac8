/*
 * Services tab backed by one shared instance and a cached layout. onCreateView registers the
 * fragment with FNTabActivity as its servicesFragment, and applySkin asks FNImageLoader for two
 * logo images by key.
 */
package com.Belvonex.main.frag.template1;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Belvonex.main.R;
import com.Belvonex.main.activities.FNTabActivity;
import com.Belvonex.main.frag.ServicesFragment;
import com.Belvonex.main.utils.FNImageLoader;

public class ServicesFragmentT1 extends ServicesFragment {

    private static ServicesFragmentT1 fragment;

    public static ServicesFragmentT1 newInstance() {
        if (fragment == null) {
            fragment = new ServicesFragmentT1();
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Registration runs on every onCreateView, before the cached-view check, so the activity
        // always holds this instance.
        FNTabActivity.getInstance().servicesFragment = this;
        if (view == null) {
            view = inflater.inflate(R.layout.services_fragment_t1, container, false);
        }
        return view;
    }

    protected void applySkin() {
        // Requests the voucher and top-up logos by string key with a null second argument; what
        // happens to the images is left to FNImageLoader.
        FNImageLoader.getInstance().loadImage("services voucher-logo-image", null);
        FNImageLoader.getInstance().loadImage("services topup-logo-image", null);
    }
}
