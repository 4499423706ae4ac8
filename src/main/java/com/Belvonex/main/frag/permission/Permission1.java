/*
 * First of four permission screens, asking for contacts and external storage access. As soon as
 * its view is created it requests both permissions, fills the title and message with the app name,
 * and wires the Allow and Not Allow buttons. It also takes over PermissionActivity's shared
 * confirmation dialog, setting its texts and both button handlers, so whichever screen last
 * created its view owns that dialog. goNext records this step as pos 1 and then either requests
 * again or hands control to the activity's checkPermission.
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

public class Permission1 extends Fragment {
    public static Permission1 newInstance() {
        return new Permission1();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_permission1, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        // Set on every view creation, before the permission request below is issued.
        PermissionActivity.firstDeny = true;
        // The request goes out as soon as the screen appears, before the user taps anything; the
        // result is delivered to the activity under MY_PERMISSIONS_REQUEST.
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PermissionActivity.MY_PERMISSIONS_REQUEST);

        ((TextView) view.findViewById(R.id.title)).setText(String.format(getString(R.string.optimizing_your_s), Const.appName));
        ((TextView) view.findViewById(R.id.msg)).setText(String.format(getString(R.string.p1Msg), Const.appName));

        view.findViewById(R.id.Allow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNext(true);
            }
        });
        view.findViewById(R.id.notAllow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Not Allow does not move on directly; it first opens the activity's confirmation
                // dialog.
                PermissionActivity.permissionActivity.showDialog(true);
            }
        });

        PermissionActivity.permissionActivity.dlgCaption.setText("Really? Are you sure?");
        PermissionActivity.permissionActivity.dlgMsg.setText("Calling your contacts requires access to your contacts list.");
        PermissionActivity.permissionActivity.dlgAllow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PermissionActivity.permissionActivity.showDialog(false);

                // Reuses the Allow button's click handler, so confirming in the dialog takes the
                // same path as tapping Allow.
                view.findViewById(R.id.Allow).performClick();
            }
        });
        PermissionActivity.permissionActivity.dlgNotAllow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionActivity.permissionActivity.showDialog(false);
                // Declining in the dialog moves on without asking the system again.
                goNext(false);
            }
        });


        Button allow = (Button) view.findViewById(R.id.Allow);
        // SRC_IN keeps the drawable's shape but replaces its colour with the skin background
        // colour.
        Drawable up = getResources().getDrawable(R.drawable.round_button);
        // Change the color
        up.setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
        allow.setBackground(up);

        allow.setTextColor(FNskin.defaultTextColor);

        // Emulates a pressed state by tinting light gray on press and restoring the skin colour on
        // release.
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


                // Returning false leaves the touch unconsumed, so the button's click listener
                // still fires.
                return false;
            }
        };


        allow.setOnTouchListener(touchListener);


        super.onViewCreated(view, savedInstanceState);

    }


    /**
     * pos is set to 1 before either branch; true repeats the same two-permission request, false
     * lets the activity's checkPermission decide what follows.
     */
    public void goNext(boolean isneedRequest) {
        PermissionActivity.permissionActivity.pos = 1;
        if (isneedRequest) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PermissionActivity.MY_PERMISSIONS_REQUEST);
        } else {
            PermissionActivity.permissionActivity.checkPermission();

        }
    }


}
