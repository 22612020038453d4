/*
 * Bean holding a url, name, image and info string behind getters and setters, with no defaults or
 * checks, so each field reads null until set.
 */
package lanrimex.com.cinemax.model;

public class SimpleRecord {
    private String url;
    private String name;
    private String image;
    private String info;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
