package org.pjsip.pjsua2.app;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;

import com.Belvonex.main.Logger;
import com.Belvonex.main.utils.FNskin;

import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Base of the tab screen and of the SIP screen (MainActivity), and the observer that
 * Sip.registerAccount hands to MyApp. The stack reports from its own thread, so each report goes to the main thread as
 * a message (1 incoming call, 2 call state with its CallInfo, 3 registration, 5 media) and is
 * handled there through the statics of MainActivity and CallActivity, whichever instance got it.
 */
public class FNMain extends AppCompatActivity implements MyAppObserver {

    /**
     * The handler is built with the activity on the main thread, so every message below is handled
     * there.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The caller hears ringing while the call screen asks the user.
                    MyCall call = (MyCall) msg.obj;
                    // Answering with 180 Ringing keeps the call alive while the call screen asks
                    // the user.
                    CallOpParam prm = new CallOpParam();
                    prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
                    try {
                        call.answer(prm);
                    } catch (Exception e) {
                        System.out.println(e);
                        // If the ringing answer fails, no screen opens and currentCall keeps its
                        // earlier value.
                        return true;
                    }
                    MainActivity.currentCall = call;
                    Intent intent = new Intent(getApplicationContext(), FNskin.CallActivityClass());
                    intent.putExtra("incomingCall", true);
                    // The start goes through the application context, which requires a new task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(intent);
                    break;
                case 2:
                case 5:
                    // With no call screen open, state and media reports are dropped.
                    if (CallActivity.handler_ != null)
                        Message.obtain(CallActivity.handler_, msg.what, msg.obj).sendToTarget();
                    break;
                case 3:
                    Logger.e("fono3", " REG " + msg.obj);
                    // A SIP screen waiting for an incoming call closes when the account did not
                    // register, as no call can reach it.
                    if (msg.obj != pjsip_status_code.PJSIP_SC_OK && MainActivity.isRuning
                            && MainActivity.thiz.getIntent().getStringExtra("phoneNumber") == null)
                        MainActivity.thiz.finish();
                    break;
                default:
                    // Returning false lets the Handler's own handleMessage see unknown codes.
                    return false;
            }
            return true;
        }
    });

    @Override
    public void notifyRegState(pjsip_status_code code, String reason, int expiration) {
        // Only the status code goes on. Reason and expiration are not used.
        Message.obtain(handler, 3, code).sendToTarget();
    }

    @Override
    public void notifyIncomingCall(MyCall call) {
        Message.obtain(handler, 1, call).sendToTarget();
    }

    /**
     * The CallInfo is taken here, on the stack's thread, so each message carries the state it
     * reports.
     */
    @Override
    public void notifyCallState(MyCall call) {
        try {
            Message.obtain(handler, 2, call.getInfo()).sendToTarget();
        } catch (Exception e) {
            // If getInfo fails, this state change is never reported to the call screen.
            System.out.println(e);
        }
    }

    @Override
    public void notifyCallMediaState(MyCall call) {
        // Media messages carry a null obj.
        Message.obtain(handler, 5, null).sendToTarget();
    }

    @Override
    public void notifyBuddyState(MyBuddy buddy) {
    }
}
