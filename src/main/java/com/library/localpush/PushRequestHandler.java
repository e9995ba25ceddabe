/*
 * Turns a Bundle of push parameters into validation calls on LocalPushServiceWakerImp and, when
 * validation passes, starts the background service through BGService.
 */
package com.library.localpush;

import android.content.Context;
import android.os.Bundle;

public class PushRequestHandler {
    /**
     * Returns true only when the bundle carries none of the four keys. A passing check starts the
     * service and returns false, and any thrown error, such as a null bundle or a non-numeric
     * time, also returns false.
     */
    public Boolean handle(Context context, Bundle bundle) {
        Boolean ret = true;
        try {
            String time = bundle.getString("time");
            String materials = bundle.getString("materials");

            String materials3 = bundle.getString("materials3");
            String materials2 = bundle.getString("materials2");
            if (time == null && materials == null && materials3 == null && materials2 == null) {
                return ret;
            }

            if (time == null) {
                time = PushStore.getDefaultTime();
            }

            if (materials3 != null) {
                // When both materials3 and materials2 are present, the materials2 result
                // overwrites this one.
                ret = LocalPushServiceWakerImp.validate1(context, materials3, Integer.valueOf(time));
            }
            if (materials2 != null) {
                ret = LocalPushServiceWakerImp.validate2(context, materials2, Integer.valueOf(time), false);
            }
            if (ret == true) {
                BGService.startBGService(context);
                ret = false;
            }

        } catch (Throwable e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }
}
