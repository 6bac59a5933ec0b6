package com.meldavex.jet;

public final class R {
    public static final class string {
    }
}
