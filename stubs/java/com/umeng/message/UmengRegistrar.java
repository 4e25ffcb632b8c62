// Stand-in for the Umeng push SDK (com.umeng.message), which no registry serves; written from its callers.
package com.umeng.message;

import android.content.Context;

/** No push service behind the stand-in, so the device is never registered: the id is "". */
public class UmengRegistrar {

    private UmengRegistrar() {
    }

    public static String getRegistrationId(Context context) {
        return "";
    }
}
