/*
 * Entry sorted by key in String order; compareTo needs a non-null key and a KeyedEntry argument.
 */
package lanrimex.com.cinemax.model;

public class KeyedEntry implements Comparable {

    public String key;
    public String info;
    public String url;
    public String image;
    public String id;

    @Override
    public int compareTo(Object o) {
        if(key.equals(((KeyedEntry)o).key)) {
            return 0;
        }
        return key.compareTo(((KeyedEntry)o).key);
    }
}
