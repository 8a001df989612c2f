/*
 * Two anchor choices for indicator animations: start or center.
 */
package app.indicator.animation;

public enum Anchor {
    START,
    CENTER;
}
