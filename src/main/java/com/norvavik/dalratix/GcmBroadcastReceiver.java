/*
 * Logs each push broadcast with its registration id, then redirects registration intents, extras
 * intact, to this package's MainService and reports success to the sender; intents without an
 * action stop after logging.
 */
package com.norvavik.dalratix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.norvavik.dalratix.api.Intents;
import com.norvavik.dalratix.services.MainService;
import com.norvavik.utils.Log;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("-- Gcm broadcast: ", intent);

        Log.d("-- Push regId: ", intent.getStringExtra("registration_id"));

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        if (action.equals(Intents.GCM_REGISTER)) {
            // setComponent changes the received intent itself, so the service gets the same
            // extras, addressed explicitly to MainService by class name.
            context.startService(intent.setComponent(new ComponentName(context.getPackageName(), MainService.class.getName())));
            setResultCode(Activity.RESULT_OK);

        } else if (action.equals(Intents.GCM_RECEIVED)) {
        }
    }
}
