package org.pjsip.pjsua2.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.Belvonex.main.Const;
import com.Belvonex.main.utils.FNskin;

/**
 * The SIP screen the internet-call button and the call push open. It registers the account through
 * Sip.registerAccount; with a phoneNumber extra it opens the call screen, which places the call to
 * sip:number@server itself; without one it waits for the incoming call, which FNMain shows on the
 * call screen. The call screen finishes it.
 */
public class MainActivity extends FNMain {
    public static MyCall currentCall = null;
    public static MyAccount account = null;
    public static Activity thiz;
    public static boolean isRuning;
    public static boolean showLoad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FNMain reads thiz and isRuning to close this screen when registration fails.
        thiz = this;
        isRuning = true;
        // showLoad is one-shot: it is cleared here, so the next open shows no progress bar.
        if (showLoad) {
            setContentView(new ProgressBar(this));
            showLoad = false;
        }
        Sip.getInstance().registerAccount(this);

        String number = getIntent().getStringExtra("phoneNumber");
        if (number != null) {
            Intent intent = new Intent(this, FNskin.CallActivityClass());
            // A number 123 becomes sip:123@ followed by the server from the general settings.
            intent.putExtra("phoneNumber", "sip:" + number + "@" + Const.generalSettings.getSip());
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // thiz still points here after destroy, and isRuning false keeps the handler from
        // finishing it again.
        isRuning = false;
    }
}
