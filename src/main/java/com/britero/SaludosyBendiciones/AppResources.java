/*
 * Gives the ScrimInsetsFrameLayout styleable array a shorter holder to reference.
 */
package com.britero.SaludosyBendiciones;

public final class AppResources {

    public static final class Styleables {
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
