/*
 * Plain pair of a label string and its value string.
 */
package lanrimex.com.cinemax.model;

public class LabelValue {

    public String label;
    public String value;

}
