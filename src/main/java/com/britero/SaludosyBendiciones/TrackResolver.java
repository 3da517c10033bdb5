package com.britero.SaludosyBendiciones;

interface TrackResolver {

    /**
     * Receives a resolved track, or the returned page and an error code.
     */
    interface MediaCallback {
        void onResolved(ResolvedTrack track);

        /**
         * This is the alternative to onResolved: the page as it came back, with a code for the
         * failure.
         */
        void onError(String page, int code);
    }
}
