/*
 * Takes the user through four runtime permissions one at a time, showing a fragment for the first
 * ungranted one in the order contacts, phone, audio, fine location. pos is the cursor into that
 * order. getUnchecked moves it past granted permissions and returns the fragment for the
 * permission at pos, or null once pos reaches 4. checkPermission either swaps that fragment into
 * the container or, when none is left, fetches contacts, starts a data load, opens FNTabActivity
 * and finishes. onRequestPermissionsResult runs checkPermission again after a grant, or after any
 * denial but the first. The static instance and public dialog views expose this screen to other
 * classes.
 */
package com.Belvonex.main.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.Belvonex.main.Const;
import com.Belvonex.main.Interaction;
import com.Belvonex.main.R;
import com.Belvonex.main.frag.permission.Permission1;
import com.Belvonex.main.frag.permission.Permission2;
import com.Belvonex.main.frag.permission.Permission3;
import com.Belvonex.main.frag.permission.Permission4;
import com.Belvonex.main.utils.FNskin;
import com.Belvonex.main.utils.PhoneUtil;

import org.json.JSONObject;

public class PermissionActivity extends BaseActivity {

    /**
     * Set in onCreate to the most recently created instance.
     */
    public static PermissionActivity permissionActivity;
    /**
     * Static, so it is shared by every instance in the process; it is cleared after the first
     * permission result of any kind.
     */
    public static boolean firstDeny = true;
    public Button dlgAllow;
    public TextView dlgNotAllow;
    private View container;
    private View dialog, dlgback;
    public TextView dlgCaption;
    public TextView dlgMsg;
    /**
     * Same order as the pos indices 0 to 3 used by getUnchecked.
     */
    public String[] PERMISSIONS = {
            android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.CALL_PHONE,
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Runs from 0 to 4 and only moves forward, so a permission behind pos is never offered again.
     */
    public int pos = 0;
    public boolean needRequest = true;

    /**
     * Only results with this request code are handled below.
     */
    public static final int MY_PERMISSIONS_REQUEST = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        permissionActivity = this;

        dlgMsg = (TextView) findViewById(R.id.dlgMsg);
        dlgCaption = (TextView) findViewById(R.id.dlgCaption);
        dlgAllow = (Button) findViewById(R.id.dlgAllow);
        dlgNotAllow = (TextView) findViewById(R.id.dlgNotAllow);
        container = findViewById(R.id.container);

        dlgback = findViewById(R.id.dialogBack);
        // Tapping the dimmed backdrop hides the dialog.
        dlgback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(false);
            }
        });

        dialog = findViewById(R.id.dialog);
        // The empty listener takes clicks on the dialog itself, so they do not reach the backdrop
        // and close it.
        dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        dlgback.setVisibility(View.GONE);

        Drawable draw = new ColorDrawable(FNskin.defaultBGColor);
        dlgAllow.setBackground(draw);
        dlgAllow.setTextColor(FNskin.defaultTextColor);


        // Press feedback: light grey while pressed and the skin colour again on release; returning
        // false lets the normal click still fire.
        View.OnTouchListener listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    Drawable draw = new ColorDrawable(Color.LTGRAY);
                    view.setBackground(draw);
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    Drawable draw = new ColorDrawable(FNskin.defaultBGColor);
                    view.setBackground(draw);
                }
                return false;
            }
        };

        dlgAllow.setOnTouchListener(listener);

        // The first step is chosen during creation.
        checkPermission();

    }

    public void checkPermission() {
        Fragment fragment = getUnchecked();
        // getUnchecked returns null only after it has moved pos to 4, meaning every step has been
        // passed.
        if (fragment == null || pos == 4) {
            PhoneUtil.fetchContacts(PermissionActivity.this);

            // The next screen is started without waiting for this load to finish.
            Interaction.getInstance().loadData(PermissionActivity.this, new Interaction.RequestListener() {
                @Override
                public void onReceived(JSONObject data) {
                    if (Const.majorRates != null) {
                    }
                }
            });

            Intent intent = new Intent(PermissionActivity.this, FNTabActivity.class);
            startActivity(intent);

            // Finishing removes this screen, so Back from the tab screen does not return here.
            finish();
            return;
        } else {
            // Any back-stack entry is popped before the fragment in the container is replaced.
            getFragmentManager().popBackStack();

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.container, fragment);
            ft.commit();
        }
    }

    /**
     * Each step returns its fragment if pos is at that step and the permission is not granted, and
     * otherwise moves pos on when pos is at that step. For example, with contacts granted and
     * phone not, pos goes from 0 to 1 and Permission2 is returned.
     */
    public Fragment getUnchecked() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                && pos == 0) {
            return new Permission1();
        } else {
            if (pos == 0) {
                pos++;
            }
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                    && pos == 1) {
                return new Permission2();
            } else {
                if (pos == 1) {
                    pos++;
                }
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                        && pos == 2) {
                    return new Permission3();
                } else {
                    if (pos == 2) {
                        pos++;
                    }
                    if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && pos == 3) {
                        return new Permission4();
                    } else {
                        if (pos == 3) {
                            pos++;
                        }
                    }
                }
            }
        }
        return null;
    }

    public void showDialog(boolean show) {
        if (show) {
            dlgback.setVisibility(View.VISIBLE);
        } else {
            dlgback.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes are ignored.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermission();
                } else {
                    // The first denial in the process leaves the current fragment in place; later
                    // denials call checkPermission, which shows the same fragment again because
                    // pos has not moved.
                    if (!firstDeny) {
                        checkPermission();
                    }
                }
                firstDeny = false;
            }
        }
    }
}
