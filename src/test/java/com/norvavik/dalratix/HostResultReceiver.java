package com.norvavik.dalratix;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResultReceiver;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: a result goes to the receiver's handler, as Android delivers it; Robolectric
 * would call the receiver on the sending thread.
 */
@Implements(ResultReceiver.class)
public class HostResultReceiver extends ShadowResultReceiver {
    @RealObject
    private ResultReceiver realReceiver;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        Handler handler = ReflectionHelpers.getField(realReceiver, "mHandler");
        Runnable deliver = () -> ReflectionHelpers.callInstanceMethod(realReceiver, "onReceiveResult",
                ReflectionHelpers.ClassParameter.from(int.class, resultCode),
                ReflectionHelpers.ClassParameter.from(Bundle.class, resultData));
        if (handler != null) handler.post(deliver);
        else deliver.run();
    }
}
