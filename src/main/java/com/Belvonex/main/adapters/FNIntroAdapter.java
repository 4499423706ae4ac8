/*
 * Pages through four intro screens, creating a fresh fragment for each index 0 to 3.
 */
package com.Belvonex.main.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;

import com.Belvonex.main.frag.FNIntroFragment0;
import com.Belvonex.main.frag.FNIntroFragment1;
import com.Belvonex.main.frag.FNIntroFragment2;
import com.Belvonex.main.frag.FNIntroFragment3;

/**
 * App Intro Adapter
 */
public class FNIntroAdapter extends FragmentStatePagerAdapter {

    public FNIntroAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        Fragment fragment = null;
        // Indexes outside 0 to 3 return null.
        if (i == 0)
            fragment = new FNIntroFragment0();
        else if (i == 1)
            fragment = new FNIntroFragment1();
        else if (i == 2)
            fragment = new FNIntroFragment2();
        else if (i == 3)
            fragment = new FNIntroFragment3();



        return fragment;
    }

    @Override
    public int getCount() {
        return 4;
    }

    /**
     * Before the normal check, tags the page view with the reverse index of its fragment, 3 for
     * the first page down to 0 for the last.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        if (object instanceof FNIntroFragment0) {
            view.setTag(3);
        }
        if (object instanceof FNIntroFragment1) {
            view.setTag(2);
        }
        if (object instanceof FNIntroFragment2) {
            view.setTag(1);
        }
        if (object instanceof FNIntroFragment3) {
            view.setTag(0);
        }
        return super.isViewFromObject(view, object);
    }

}
