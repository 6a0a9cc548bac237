// Stand-in for EasingInterpolator (com.daasuu.ei, not served): the easing curves the app uses.
package com.daasuu.ei;

/**
 * Only two of the library's curves exist here.
 */
public enum Ease {
    BACK_IN,
    BACK_OUT
}
