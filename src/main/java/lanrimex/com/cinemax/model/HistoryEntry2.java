/*
 * Bean for one history entry that pairs a title, poster, quality and timestamp with the MediaItem
 * it refers to.
 */
package lanrimex.com.cinemax.model;

import android.text.format.DateUtils;

public class HistoryEntry2 {

    private String title;
    private String poster;
    private String timestamp;
    private String quality;
    private MediaItem item;
    public String id;

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public void setItem(MediaItem item) {
        this.item = item;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getPoster() {
        return poster;
    }
    public void setPoster(String poster) {
        this.poster = poster;
    }
    public MediaItem getItem() {
        return item;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
    public String getTimestamp() {
        return timestamp;
    }
    /**
     * timestamp must hold epoch milliseconds as decimal text, since parseLong throws on null or
     * other text. The span is measured against the current time with seconds as the smallest unit,
     * so a timestamp five minutes old reads like "5 minutes ago".
     */
    public String getTimeAgo(){
        return DateUtils.getRelativeTimeSpanString(Long.parseLong(timestamp),System.currentTimeMillis(),DateUtils.SECOND_IN_MILLIS).toString();
    }

}
