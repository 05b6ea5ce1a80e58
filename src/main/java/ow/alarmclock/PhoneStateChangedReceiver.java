/*
 * Forwards every phone state change as a broadcast under the app's own action, so a ringing
 * StartAlarm can mute, restore or stop its alarm on the call state.
 */
package ow.alarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Relays the phone state (TelephonyManager.EXTRA_STATE) to a ringing StartAlarm, which listens on
 * the action "PhoneStateChanged16011974".
 */
public class PhoneStateChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent relay = new Intent("PhoneStateChanged16011974");
        // putExtras copies the whole extras bundle, not only EXTRA_STATE.
        relay.putExtras(intent);
        context.sendBroadcast(relay);
    }
}
