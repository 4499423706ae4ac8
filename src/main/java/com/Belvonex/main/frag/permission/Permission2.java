/*
 * Second permission screen, for phone call access. Like the other steps, it requests CALL_PHONE as
 * soon as its view is created, shows texts built with the app name, and binds Allow to
 * goNext(true) and Not Allow to the activity's shared confirmation dialog. It overwrites that
 * dialog's caption, message and handlers. Unlike the first step, declining in the dialog here also
 * clears the activity's needRequest flag before moving on. goNext stores pos 2 and either repeats
 * the request or calls checkPermission.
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

public class Permission2 extends Fragment {
    public static Permission2 newInstance() {
        return new Permission2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_permission2, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {

        // Set on each view creation, before the request below is sent.
        PermissionActivity.firstDeny = true;

        // Asked for immediately on display; the result returns to the activity under
        // MY_PERMISSIONS_REQUEST.
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.CALL_PHONE},
                PermissionActivity.MY_PERMISSIONS_REQUEST);

        ((TextView) view.findViewById(R.id.title)).setText(String.format(getString(R.string.optimizing_your_s), Const.appName));

        ((TextView) view.findViewById(R.id.msg)).setText(String.format(getString(R.string.p2Msg), Const.appName));

        view.findViewById(R.id.Allow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNext(true);
            }
        });
        view.findViewById(R.id.notAllow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the confirmation dialog instead of skipping the step outright.
                PermissionActivity.permissionActivity.showDialog(true);
            }
        });

        // The dialog views belong to the activity and are shared by all four screens, so these
        // texts and listeners replace whatever an earlier screen set.
        PermissionActivity.permissionActivity.dlgCaption.setText("Really? Are you sure?");
        PermissionActivity.permissionActivity.dlgMsg.setText("if you want to avoid expansive call charges, please allow this.");

        PermissionActivity.permissionActivity.dlgAllow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PermissionActivity.permissionActivity.showDialog(false);

                // Routes through the Allow listener, so confirming behaves exactly like tapping
                // Allow.
                view.findViewById(R.id.Allow).performClick();
            }
        });
        PermissionActivity.permissionActivity.dlgNotAllow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionActivity.permissionActivity.showDialog(false);
                // Cleared only on this decline path, and before goNext(false), so the flag is
                // already false when checkPermission runs.
                PermissionActivity.permissionActivity.needRequest = false;
                goNext(false);
            }
        });


        Button allow = (Button) view.findViewById(R.id.Allow);
        Drawable up = getResources().getDrawable(R.drawable.round_button);
        // Change the color
        up.setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
        allow.setBackground(up);

        allow.setTextColor(FNskin.defaultTextColor);


        // Light gray while the finger is down, skin colour again when it lifts.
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


                // Not consuming the event lets the click listener above still receive the tap.
                return false;
            }
        };


        allow.setOnTouchListener(touchListener);


        super.onViewCreated(view, savedInstanceState);

    }


    /**
     * Records step 2; true sends the CALL_PHONE request again, false defers to the activity's
     * checkPermission.
     */
    public void goNext(boolean isneedRequest) {
        PermissionActivity.permissionActivity.pos = 2;

        if (isneedRequest)
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CALL_PHONE},
                    PermissionActivity.MY_PERMISSIONS_REQUEST);
        else
            PermissionActivity.permissionActivity.checkPermission();


    }

}
