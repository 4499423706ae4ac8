/*
 * Base fragment offering empty refresh hooks and the call-modes fragment held by the tab activity.
 */
package com.Belvonex.main.frag;

import android.support.v4.app.Fragment;

import com.Belvonex.main.activities.FNTabActivity;

public class BaseFrag extends Fragment {

    public CallModesFragment getCallModesFragment(){
        return FNTabActivity.getInstance().callModes;
    }
    /**
     * Does nothing unless overridden; AccountFragmentOld reapplies its background color here.
     */
    public void updateInterface(){

    }

    public void updateData(){

    }
}
