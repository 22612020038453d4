/*
 * Stand-in for hlsparserj (not served): a parsed M3U playlist.
 */
package com.comcast.viper.hlsparserj;

import com.comcast.viper.hlsparserj.tags.UnparsedTag;

import java.util.List;

public class Playlist {
    private final List<UnparsedTag> tags;

    Playlist(List<UnparsedTag> tags) {
        this.tags = tags;
    }

    public List<UnparsedTag> getTags() {
        return tags;
    }
}
