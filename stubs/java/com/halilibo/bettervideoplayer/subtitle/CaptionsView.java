/*
 * Stand-in for BetterVideoPlayer (not served): shows the caption of a SubRip or WebVTT file that is due
 * at the player's position.
 */
package com.halilibo.bettervideoplayer.subtitle;

import android.content.Context;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CaptionsView extends TextView {
    public enum CMime { SUBRIP, WEBVTT }

    private static final Pattern CUE = Pattern.compile(
            "(\\d+):(\\d\\d):(\\d\\d)[,.](\\d{3})\\s*-->\\s*(\\d+):(\\d\\d):(\\d\\d)[,.](\\d{3})[^\\n]*\\n((?:.+\\n?)*)");
    private final List<long[]> times = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();

    public CaptionsView(Context context) {
        super(context);
        setTextColor(0xFFFFFFFF);
    }

    /** Reads the cues of a caption file (both formats share the time line form). */
    public void setCaptions(String content) {
        times.clear();
        texts.clear();
        Matcher m = CUE.matcher(content.replace("\r", ""));
        while (m.find()) {
            times.add(new long[]{millis(m, 1), millis(m, 5)});
            texts.add(m.group(9).trim());
        }
    }

    private static long millis(Matcher m, int g) {
        return ((Long.parseLong(m.group(g)) * 60 + Long.parseLong(m.group(g + 1))) * 60
                + Long.parseLong(m.group(g + 2))) * 1000 + Long.parseLong(m.group(g + 3));
    }

    public void showAt(long position) {
        String text = "";
        for (int i = 0; i < times.size(); i++) {
            if (position >= times.get(i)[0] && position <= times.get(i)[1]) text = texts.get(i);
        }
        setText(text);
    }
}
