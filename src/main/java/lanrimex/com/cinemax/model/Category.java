/*
 * Named group of ParcelLink episodes whose constructor creates an empty list, and whose toString
 * returns the name.
 */
package lanrimex.com.cinemax.model;

import java.util.ArrayList;

public class Category {

    public String name;
    public String id;
    public ArrayList<ParcelLink> episodes;

    public Category(){
        episodes = new ArrayList<>();
    }

    public String toString() {
        return this.name;
    }

}
