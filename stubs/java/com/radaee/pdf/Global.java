// Stand-in for the radaee PDF library's Global, which is not served here: the licence fields that
// the reader fills in, and Init, which always succeeds because this stand-in needs no licence.
package com.radaee.pdf;

import android.app.Activity;

public class Global {

    public static String mCompany;
    public static String mEmail;
    public static String mKey;

    public static boolean Init(Activity activity) {
        return true;
    }
}
