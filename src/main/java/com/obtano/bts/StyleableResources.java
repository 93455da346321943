package com.obtano.bts;

/**
 * The styleable index arrays that the custom views read, each the attribute set declared for it in
 * res/values/attrs.xml.
 */
final class StyleableResources {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
