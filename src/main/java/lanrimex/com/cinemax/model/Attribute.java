/*
 * Plain holder for a labelled value with an extra hint string.
 */
package lanrimex.com.cinemax.model;

public class Attribute {

    public String label;
    public String value;
    public String hint;

}
