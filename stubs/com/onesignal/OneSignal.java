// Stand-in for the OneSignal push-notification SDK (com.onesignal:OneSignal, v5 API): only the
// user tags the app sets. There is no push service here; the tags stay in this process.
package com.onesignal;

import com.onesignal.user.IUserManager;

public final class OneSignal {
    private static final IUserManager USER = new IUserManager();

    private OneSignal() {
    }

    public static IUserManager getUser() {
        return USER;
    }
}
