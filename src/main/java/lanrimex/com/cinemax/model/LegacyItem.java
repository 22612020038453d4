/*
 * Serializable older shape of a media record, turned into a MediaItem by toMediaItem.
 */
package lanrimex.com.cinemax.model;

import java.io.Serializable;

public class LegacyItem implements Serializable{
    public String title;
    public String provider;
    public String year;
    public String image;
    public String source;
    public String trailer;

    /**
     * trailer is not carried over, and setTitle HTML-decodes and trims the title on the way.
     */
    public MediaItem toMediaItem(){
        MediaItem m=new MediaItem();
        m.setTitle(title);
        m.setProvider(provider);
        m.setSource(source);
        m.setYear(year);
        m.setImage(image);
        return m;
    }
}
