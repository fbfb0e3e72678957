/*
 * Reacts to phone-state broadcasts by attaching a call-state listener, which turns state changes
 * into "view-call" router events on the app. Ringing becomes "incoming" and off-hook becomes
 * "ended". The idle state emits no event and is only logged.
 */
package com.dalravan.core.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalravan.core.SmvApplication;
import com.dalravan.core.bridge.Router;

public class IncomingCallReciever extends BroadcastReceiver {
    
    private SmvApplication app;
    
    public IncomingCallReciever(SmvApplication app) {
        this.app = app;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Registration happens on every received broadcast, each time with the same listener
        // object.
        telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
    
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
       @Override
       public void onCallStateChanged(int state, String incomingNumber) {
          String stateString = "UNKNOWN";
          switch (state) {
             case TelephonyManager.CALL_STATE_IDLE:
                    stateString = "IDLE";
                    break;
             case TelephonyManager.CALL_STATE_OFFHOOK:
                    app.emit(new Router.Event("view-call", "ended", null));
                    break;
             case TelephonyManager.CALL_STATE_RINGING:
                    app.emit(new Router.Event("view-call", "incoming", null));
                    break;
            default:
                    break;
          }
          // The log shows IDLE for the idle state and UNKNOWN for every other state, including
          // ringing and off-hook.
          Log.i(">>>Broadcast", "onCallStateChanged " + stateString);
           super.onCallStateChanged(state, incomingNumber);
       }
    };
    
}
