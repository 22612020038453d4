/*
 * Stand-in for hlsparserj (not served): splits an M3U playlist into its #EXTINF tags, each with the URI
 * that follows it.
 */
package com.comcast.viper.hlsparserj;

import com.comcast.viper.hlsparserj.tags.UnparsedTag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PlaylistFactory {
    /**
     * The version is ignored and only #EXTINF tags followed by a URI are kept; the library keeps
     * every tag.
     */
    public static Playlist parsePlaylist(PlaylistVersion version, String playlist) {
        List<UnparsedTag> tags = new ArrayList<>();
        String tag = null;
        for (String line : playlist.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF")) {
                tag = line;
            } else if (tag != null && !line.isEmpty() && !line.startsWith("#")) {
                tags.add(new UnparsedTag(tag, line));
                tag = null;
            }
        }
        return new Playlist(tags);
    }

    public static Playlist parsePlaylist(PlaylistVersion version, InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return parsePlaylist(version, out.toString("UTF-8"));
    }
}
