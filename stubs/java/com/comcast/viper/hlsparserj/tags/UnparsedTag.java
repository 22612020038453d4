/*
 * Stand-in for hlsparserj (not served): one #EXTINF tag of an M3U playlist, its attributes and the URI
 * on the line after it.
 */
package com.comcast.viper.hlsparserj.tags;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnparsedTag {
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");
    private final String rawTag;
    private final String uri;

    public UnparsedTag(String rawTag, String uri) {
        this.rawTag = rawTag;
        this.uri = uri;
    }

    public String getRawTag() {
        return rawTag;
    }

    public String getURI() {
        return uri;
    }

    public Map<String, String> getAttributes() {
        Map<String, String> attributes = new LinkedHashMap<>();
        Matcher m = ATTRIBUTE.matcher(rawTag);
        while (m.find()) attributes.put(m.group(1), m.group(2));
        return attributes;
    }
}
