/*
 * Indicator animation styles, with NONE meaning no animation.
 */
package app.indicator.animation;

public enum AnimationType {
    NONE,
    COLOR,
    SCALE,
    WORM,
    SLIDE,
    FILL,
    THIN_WORM,
    DROP,
    SWAP,
    SCALE_DOWN;
}
