package com.pax.allinpay.trans;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
