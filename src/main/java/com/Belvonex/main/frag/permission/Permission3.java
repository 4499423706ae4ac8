/*
 * Third permission screen, for microphone access. On view creation it requests RECORD_AUDIO
 * straight away, fills the title and message with the app name, and connects Allow to goNext(true)
 * and Not Allow to the activity's shared confirmation dialog. It replaces that dialog's caption,
 * message and both handlers, so this screen's versions apply while it is the most recently
 * created. goNext records pos 3 and then either repeats the request or passes control to
 * checkPermission.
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

public class Permission3 extends Fragment {
    public static Permission3 newInstance() {
        return new Permission3();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_permission3, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        // Reset on each view creation, ahead of the request below.
        PermissionActivity.firstDeny = true;

        // The microphone request is made on display, without waiting for a tap; its result reaches
        // the activity under MY_PERMISSIONS_REQUEST.
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.RECORD_AUDIO},
                PermissionActivity.MY_PERMISSIONS_REQUEST);

        ((TextView) view.findViewById(R.id.title)).setText(String.format(getString(R.string.optimizing_your_s), Const.appName));
        ((TextView) view.findViewById(R.id.msg)).setText(String.format(getString(R.string.p3Msg), Const.appName));

        view.findViewById(R.id.Allow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNext(true);
            }
        });
        view.findViewById(R.id.notAllow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not Allow first asks for confirmation through the activity's dialog.
                PermissionActivity.permissionActivity.showDialog(true);
            }
        });


        // Overwrites the shared dialog set up by any earlier permission screen.
        PermissionActivity.permissionActivity.dlgCaption.setText("No way!!!");
        // The app name is read from Const when the view is created and joined into the message.
        PermissionActivity.permissionActivity.dlgMsg.setText(Const.appName + " is never going to work without access to your Mic");
        PermissionActivity.permissionActivity.dlgAllow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PermissionActivity.permissionActivity.showDialog(false);
                // Confirming triggers the Allow button's own handler, so both paths issue the same
                // request.
                view.findViewById(R.id.Allow).performClick();
            }
        });
        PermissionActivity.permissionActivity.dlgNotAllow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionActivity.permissionActivity.showDialog(false);
                // Declining in the dialog skips any new request and lets the activity decide the
                // next step.
                goNext(false);
            }
        });


        Button allow = (Button) view.findViewById(R.id.Allow);
        Drawable up = getResources().getDrawable(R.drawable.round_button);
        // Change the color
        up.setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
        allow.setBackground(up);

        allow.setTextColor(FNskin.defaultTextColor);

        // Draws a pressed look by hand: gray on press, skin background colour on release.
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


                // false keeps the touch unconsumed so the Allow click still reaches its listener.
                return false;
            }
        };


        allow.setOnTouchListener(touchListener);


        super.onViewCreated(view, savedInstanceState);

    }


    /**
     * Stores step 3; true repeats the RECORD_AUDIO request, false hands over to checkPermission.
     */
    public void goNext(boolean isneedRequest) {
        PermissionActivity.permissionActivity.pos = 3;

        if (isneedRequest)
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    PermissionActivity.MY_PERMISSIONS_REQUEST);
        else
            PermissionActivity.permissionActivity.checkPermission();


    }


}
