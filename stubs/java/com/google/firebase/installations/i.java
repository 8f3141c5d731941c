// Stand-in for com.google.firebase.installations.i, an R8-shortened class name of the
// firebase-installations library, which is not served here: a clock with c() the shared instance,
// a() the current time in ms and e() a random jitter in ms (0 to 999).
package com.google.firebase.installations;

import java.util.concurrent.ThreadLocalRandom;

public final class i {

    private static final i INSTANCE = new i();

    public static i c() {
        return INSTANCE;
    }

    public long a() {
        return System.currentTimeMillis();
    }

    public long e() {
        return ThreadLocalRandom.current().nextLong(1000);
    }
}
