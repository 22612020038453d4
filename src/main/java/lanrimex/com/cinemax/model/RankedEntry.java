package lanrimex.com.cinemax.model;

/**
 * Plain title, url and image record; priority starts at 1.
 */
public class RankedEntry {

    public String title;
    public String url;
    public String image;
    public int priority;

    public RankedEntry(){
        priority = 1;
    }
}
