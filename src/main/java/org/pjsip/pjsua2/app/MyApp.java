package org.pjsip.pjsua2.app;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pjsip_transport_type_e;

/**
 * Sets up the SIP stack once for the process: the endpoint, its transports and the observer that
 * the accounts and calls report to.
 */
public class MyApp {
    /**
     * The endpoint is made when the class loads. init must run before any account or call is used.
     */
    public static Endpoint ep = new Endpoint();
    public static MyAppObserver observer;
    public static boolean isOld = false;

    /**
     * Transports are made in this order, so their ids are 0 UDP, 1 UDP6 and 2 TCP;
     * Sip.registerAccount binds the account to transport 2.
     */
    public void init(MyAppObserver obs, String app_dir) {
        // The observer is set before the stack starts, as reports can arrive as soon as it runs.
        observer = obs;
        try {
            // A failing step skips the rest. If TCP is not made, there is no transport 2 for the
            // account to bind to.
            ep.libCreate();
            ep.libInit(new EpConfig());
            TransportConfig sipTpConfig = new TransportConfig();
            ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, sipTpConfig);
            ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP6, sipTpConfig);
            ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP, sipTpConfig);
            ep.libStart();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * The account is returned even when create fails; its modify and calls then fail in turn.
     */
    public MyAccount addAcc(AccountConfig cfg) {
        MyAccount acc = new MyAccount();
        try {
            acc.create(cfg);
        } catch (Exception e) {
            System.out.println(e);
        }
        return acc;
    }
}
