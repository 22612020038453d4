/*
 * Stand-in for hlsparserj (not served): the HLS protocol version a playlist is read as.
 */
package com.comcast.viper.hlsparserj;

public enum PlaylistVersion {
    TWELVE
}
