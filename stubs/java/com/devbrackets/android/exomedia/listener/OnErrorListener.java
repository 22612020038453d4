/*
 * Stand-in for ExoMedia (not served for android.support apps): a VideoView event.
 */
package com.devbrackets.android.exomedia.listener;

public interface OnErrorListener {
    boolean onError(Exception e);
}
