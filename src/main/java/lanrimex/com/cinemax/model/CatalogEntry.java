/*
 * Plain catalogue record; the constructor starts sortOrder at 1 rather than Java's default 0.
 */
package lanrimex.com.cinemax.model;

public class CatalogEntry {

    public String title;
    public String year;
    public String image;
    public String description;
    public String url;
    public int sortOrder;

    public CatalogEntry(){
        sortOrder = 1;
    }
}
