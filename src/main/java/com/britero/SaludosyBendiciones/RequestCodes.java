package com.britero.SaludosyBendiciones;

public final class RequestCodes {
    private static int last;

    /**
     * A request code not handed out before in this process.
     */
    public static synchronized int next() {
        // The first code is 1; synchronized keeps two concurrent callers from getting the same
        // code.
        return ++last;
    }
}
