package com.elviTia.elviTia;

@SuppressWarnings("all")

public final class Manifest {
    /**
     * Senders of the "ElviTiaSipEvent" broadcast registered in SipOnUiThreadHelper must hold
     * this permission.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.elviTia.elviTia.permission.C2D_MESSAGE";
    }
}
