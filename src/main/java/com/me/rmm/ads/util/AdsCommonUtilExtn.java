/*
 * Hands out a single static Persistence that every caller in the JVM shares.
 */
package com.me.rmm.ads.util;

import com.adventnet.persistence.Persistence;

public class AdsCommonUtilExtn {

    private static final Persistence PERSISTENCE = new Persistence();

    public static Persistence getPersistence() {
        return PERSISTENCE;
    }
}
