/*
 * Shows the user's referral link and lets them copy or share it. The link is the general referLink
 * property followed directly by the customer's referId, e.g. prefix "P" and id "42" give "P42".
 * Tapping the link field copies it to the clipboard. The share button sends the referral text plus
 * the link through the system chooser. onResume reapplies the skin tint and press feedback to the
 * share button on every return to the screen.
 */
package com.Belvonex.main.activities.myAccount;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.Belvonex.main.Const;
import com.Belvonex.main.R;
import com.Belvonex.main.activities.BaseActivity;
import com.Belvonex.main.utils.DBController;
import com.Belvonex.main.utils.FNskin;

public class ShareActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        final Button share=(Button) findViewById(R.id.shareButton);
        final EditText link = (EditText) findViewById(R.id.shareLink);
        // TYPE_NULL stops the field from taking typed input, but it still shows the link and
        // receives taps for copying.
        link.setRawInputType(InputType.TYPE_NULL);
        link.setText(DBController.getInstance().getGeneralProperty("referLink") + DBController.getInstance().getCustomerProperty("referId"));

        // Set styles for button //

        share.setTextColor(FNskin.defaultTextColor);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // The shared text is the general referText, a space, then the same link shown in
                // the field; it is rebuilt from the stored properties on each tap.
                String shareBody = DBController.getInstance().getGeneralProperty("referText") + " " + DBController.getInstance().getGeneralProperty("referLink") + DBController.getInstance().getCustomerProperty("referId");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Invite");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
            }
        });

        TextView shareDesc = (TextView) findViewById(R.id.shareDesc);
        shareDesc.setText(String.format(getString(R.string.invite_your_friends), Const.appName));

        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label names the app, and the clip text is whatever the field holds when
                // tapped.
                ClipData clip = ClipData.newPlainText("Invite to " + Const.appName, link.getText());
                Toast.makeText(ShareActivity.this, "link copied", Toast.LENGTH_SHORT).show();
                clipboard.setPrimaryClip(clip);
            }
        });

    }
    @Override
    protected void onResume() {
        super.onResume();
        // The button background and touch listener are rebuilt on each resume, so a skin colour
        // changed elsewhere shows when the user comes back.
        Button share=(Button) findViewById(R.id.shareButton);
        Drawable d = getResources().getDrawable(R.drawable.round_button);
        d.setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
        share.setBackground(d);
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // On press the button shows an untinted round_button. On release it gets the
                // FNskin.defaultBGColor tint back. Returning false keeps the click listener
                // working.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    Drawable d = getResources().getDrawable(R.drawable.round_button);
                    view.setBackground(d);
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP){
                    Drawable d = getResources().getDrawable(R.drawable.round_button);
                    d.setColorFilter(FNskin.defaultBGColor, PorterDuff.Mode.SRC_IN);
                    view.setBackground(d);
                }
                return false;
            }
        };
        share.setOnTouchListener(touchListener);
    }
    public void onBackClick(View view){
        finish();
    }
}
