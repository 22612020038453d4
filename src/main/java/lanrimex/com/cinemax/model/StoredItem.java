/*
 * Serializable stored form of a media record that converts back to a MediaItem.
 */
package lanrimex.com.cinemax.model;

import java.io.Serializable;

public class StoredItem implements Serializable{
    public String type;
    public String title;
    public String provider;
    public String year;
    public String source;
    public String key;
    public String trailer;
    public String country;
    public String cast;
    public String image;
    public String rating;
    public String runtime;
    public String genre;

    /**
     * Restores eight fields; type, trailer, country, runtime and genre stay behind, and setTitle
     * decodes and trims the title again.
     */
    public MediaItem toMediaItem(){
        MediaItem m=new MediaItem();
        m.setTitle(title);
        m.setProvider(provider);
        m.setYear(year);
        m.setSource(source);
        m.setKey(key);
        m.setImage(image);
        m.setRating(rating);
        m.setCast(cast);
        return m;
    }

    public boolean isMovie(){
        // A null type is stored as "", and "Movie" or "movie" anywhere matches, e.g. "TV Movie".
        if(type == null)
            type = "";
        return type.contains("Movie") || type.contains("movie");
    }

}
