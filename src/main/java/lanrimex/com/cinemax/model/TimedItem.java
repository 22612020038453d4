/*
 * Serializable bean for an item with name, url, poster, summary, quality, language and season,
 * plus a timestamp shown as relative time.
 */
package lanrimex.com.cinemax.model;

import android.text.format.DateUtils;

import java.io.Serializable;

public class TimedItem implements Serializable{

    private String name;
    private String url;
    private String timestamp;
    private String poster;
    private String summary;
    private String quality;
    private String language;
    private String season;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public String getSeason() {
        // An unset season reads as "-1" and that value is stored, so later reads see the same
        // text.
        if(season == null)
            season = "-1";
        return season;
    }
    public void setSeason(String season) {
        this.season = season;
    }
    public String getPoster() {
        return poster;
    }
    public void setPoster(String poster) {
        this.poster = poster;
    }
    public String getTimestamp() {
        return timestamp;
    }
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
    public String getQuality() {
        // An unset quality reads as "N/A" and is stored the same way.
        if(quality == null)
            quality = "N/A";
        return quality;
    }
    public void setQuality(String quality) {
        this.quality = quality;
    }
    public String getLanguage() {
        return language;
    }
    public void setLanguage(String language) {
        this.language = language;
    }
    public String getSummary() {
        return summary;
    }
    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * timestamp must be epoch milliseconds as decimal text, since parseLong throws on null or
     * other text. It is measured against the current time with seconds as the smallest unit, so a
     * timestamp set two hours ago reads like "2 hours ago".
     */
    public String getTimeAgo(){
        return DateUtils.getRelativeTimeSpanString(Long.parseLong(timestamp),System.currentTimeMillis(),DateUtils.SECOND_IN_MILLIS).toString();
    }
}
