/*
 * Gives the custom views the generated styleable index arrays through one holder class.
 */
package com.mivorio.dev794332.app991582;

/**
 * The attribute arrays that the custom views read, as aapt generates them.
 */
final class ResourceIds {
    static final class Styleables {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
