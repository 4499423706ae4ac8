/*
 * Fourth permission screen, for precise location access. When its view is created it requests
 * ACCESS_FINE_LOCATION at once, sets the title and message with the app name, and hooks Allow to
 * goNext(true) and Not Allow to the activity's shared confirmation dialog. It rewrites that
 * dialog's caption, message and both click handlers for this step. goNext records pos 4 and then
 * either asks for location again or lets the activity's checkPermission take over.
 */
package com.Belvonex.main.frag.permission;

import android.Manifest;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.Belvonex.main.Const;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.PermissionActivity;
import com.Belvonex.main.utils.FNskin;

public class Permission4 extends Fragment {
    public static Permission4 newInstance() {
        return new Permission4();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_permission4, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        // Set to true on every view creation, before the request that follows.
        PermissionActivity.firstDeny = true;

        // Location is requested as the screen appears; the outcome arrives at the activity under
        // MY_PERMISSIONS_REQUEST.
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                PermissionActivity.MY_PERMISSIONS_REQUEST);

        ((TextView) view.findViewById(R.id.title)).setText(String.format(getString(R.string.optimizing_your_s), Const.appName));

        ((TextView) view.findViewById(R.id.msg)).setText(String.format(getString(R.string.p4Msg), Const.appName));

        view.findViewById(R.id.Allow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNext(true);
            }
        });
        view.findViewById(R.id.notAllow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the confirmation dialog rather than declining straight away.
                PermissionActivity.permissionActivity.showDialog(true);
            }
        });


        // The dialog views are owned by the activity, so this replaces the caption, message and
        // handlers a previous screen installed.
        PermissionActivity.permissionActivity.dlgCaption.setText("Really? Are you sure?");
        PermissionActivity.permissionActivity.dlgMsg.setText("Allow unwanted charges when travelling.");
        PermissionActivity.permissionActivity.dlgAllow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PermissionActivity.permissionActivity.showDialog(false);
                // Reuses the Allow click path, so confirming sends the same location request.
                view.findViewById(R.id.Allow).performClick();
            }
        });
        PermissionActivity.permissionActivity.dlgNotAllow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionActivity.permissionActivity.showDialog(false);
                // Declining moves to the activity's checkPermission without a new system request.
                goNext(false);
            }
        });


        Button allow = (Button) view.findViewById(R.id.Allow);
        Drawable up = getResources().getDrawable(R.drawable.round_button);
        // Change the color
        up.setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
        allow.setBackground(up);

        allow.setTextColor(FNskin.defaultTextColor);

        // Hand-drawn pressed state: gray while held, skin colour restored on release.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Drawable down = getResources().getDrawable(R.drawable.round_button);
                    // Change the color
                    down.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
                    v.setBackground(down);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Drawable up = getResources().getDrawable(R.drawable.round_button);
                    // Change the color
                    up.setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
                    v.setBackground(up);
                }


                // Leaving the event unconsumed keeps the Allow click listener working.
                return false;
            }
        };


        allow.setOnTouchListener(touchListener);


        super.onViewCreated(view, savedInstanceState);

    }


    /**
     * Records step 4; true repeats the location request, false defers to checkPermission.
     */
    public void goNext(boolean isneedRequest) {
        PermissionActivity.permissionActivity.pos = 4;
        if (isneedRequest)
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PermissionActivity.MY_PERMISSIONS_REQUEST);
        else
            PermissionActivity.permissionActivity.checkPermission();


    }


}
