/*
 * Stand-in for ExoMedia (not served for android.support apps): how the video fills the view.
 */
package com.devbrackets.android.exomedia.core.video.scale;

public enum ScaleType {
    CENTER_CROP, NONE, FIT_CENTER
}
