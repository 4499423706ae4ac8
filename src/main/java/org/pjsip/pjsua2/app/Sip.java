/*
 * Sets up and reconfigures one SIP account on a MyApp instance that is built lazily.
 * registerAccount creates the stack on first use, adds the account once, publishes it through
 * MainActivity.account, then rebuilds the config from Const.generalSettings with TCP registrar and
 * proxy URIs and a digest credential, and applies it with modify. stop unbinds the held
 * ServiceConnection, and a failed unbind is logged as a warning.
 */
package org.pjsip.pjsua2.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.Belvonex.main.Const;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.pjsua_stun_use;

/**
 * Process-wide singleton holding the SIP app, account and config; only registerAccount and stop do
 * work.
 */
public class Sip {

    private static final String THIS_FILE = "Sip.java";
    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    private static Sip ourInstance = new Sip();
    private String lastRegStatus = "";

    private MyApp app = null;
    /**
     * Public and static; nothing in this class assigns it.
     */
    public  static MyCall currentCall = null;
    private MyAccount account = null;
    private AccountConfig accCfg;

    private Sip() {
    }

    public static Sip getInstance() {
        return ourInstance;
    }

    public void resume(Context ctx) {
    }

    public void start(Activity ctx) {
    }

    public void create(Activity ctx) {
        startSipService(ctx);
    }

    private void startSipService(Activity ctx) {
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    private void postStartSipService(Activity ctx) {

    }

    public void stop(Activity ctx) {
        try {
            ctx.unbindService(connection);
        } catch (Exception e) {
            Log.w(THIS_FILE, "Unable to un bind", e);
        }
    }

    public void call(Activity ctx, String number) {
    }

    private void showCallActivity(Activity ctx) {
        // Starts CallActivity from the caller's activity with a plain intent that carries no
        // extras.
        Intent intent = new Intent(ctx, CallActivity.class);
        ctx.startActivity(intent);
    }

    public void login(FNMain ctx) {
    }

    public void registerAccount(FNMain ctx) {
        // The stack and its account are set up once; later calls reuse the same MyApp and apply
        // the new config to the same account.
        if (app == null)
        {
            app = new MyApp();
            app.init(ctx, ctx.getFilesDir().getAbsolutePath());
        }
        accCfg = new AccountConfig();
        // This placeholder identity, together with ICE enabled, is the config addAcc sees on the
        // first run; the real identity and NAT settings are applied later through modify.
        accCfg.setIdUri("sip:localhost;transport=tcp");
        accCfg.getNatConfig().setIceEnabled(true);
        accCfg.getVideoConfig().setAutoTransmitOutgoing(true);
        accCfg.getVideoConfig().setAutoShowIncoming(true);
        accCfg.getSipConfig().setTransportId(2);
        if (account == null)
            account = app.addAcc(accCfg);
        MainActivity.account = account;

        // The identity combines the configured SIP user name with a fixed domain.
        String acc_id = "sip:" + Const.generalSettings.getSipUserName() + "@sip.example";
        String username = Const.generalSettings.getSipUserName();
        String password = Const.getCode();
        String registrar = "sip:" + Const.generalSettings.getSipServerIP()+ ":" + Const.generalSettings.getSipPort() + ";transport=tcp";
        String proxy = "sip:" + Const.generalSettings.getSipTunnelIP() + ":" + Const.generalSettings.getSipTunnelPort() + ";transport=tcp";
        /* Disable MWI for this account */
        accCfg.getMwiConfig().setEnabled(false);

        accCfg.setIdUri(acc_id);
        accCfg.getRegConfig().setRegistrarUri(registrar);
        // A failed registration is retried every 300 seconds.
        accCfg.getRegConfig().setRetryIntervalSec(300);
        AuthCredInfoVector creds = accCfg.getSipConfig().getAuthCreds();
        creds.clear();
        // An empty user name leaves the credential list empty, so the registrar receives no digest
        // credentials.
        if (username.length() != 0)
            creds.add(new AuthCredInfo("Digest", "*", username, 0, password));
        StringVector proxies = accCfg.getSipConfig().getProxies();
        proxies.clear();
        if (proxy.length() != 0)
            proxies.add(proxy);
        /* Disable ICE */
        accCfg.getNatConfig().setIceEnabled(false);

        /* Disable STUN for media */
        accCfg.getNatConfig().setMediaStunUse(pjsua_stun_use.PJSUA_STUN_USE_DISABLED);

        /* Finally */
        accCfg.getNatConfig().setTurnEnabled(false);
        accCfg.getMwiConfig().setEnabled(false);
        // The status is cleared before each new registration attempt.
        lastRegStatus = "";
        try {
            // Apply the finished config to the live account; a failure is logged, and registration
            // status is not updated.
            account.modify(accCfg);
        } catch (Exception e) {
            Log.w(THIS_FILE, "Unable to apply the account config", e);
        }
    }
}
