/*
 * Direction categories NavController derives from spoken navigation prompts.
 */
package com.evtelio.bike.util.nav;

public enum  NavDirection {
    LEFT_DIRECTION,RIGHT_DIRECTION,STRAIGHT_DIRECTION,ERROR_DIRECTION,END_NAVIGATION,BACK_DIRECTION;
}
