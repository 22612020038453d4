/*
 * Holds one film or series listing and derives display text and identity from its raw title.
 * setTitle decodes and trims the title, parseTitle then fills subtitle and displayTitle through
 * extractSeason, extractBaseTitle and extractYear, and computeKey reduces it to the key that
 * equals and hashCode use. source decides isSeries and sourceId, and toLegacyItem and toStoredItem
 * copy field subsets into the two serializable storage shapes.
 */
package lanrimex.com.cinemax.model;

import android.os.Build;
import android.text.Html;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaItem implements Serializable{

    private String id;
    private String title;
    private String image;
    private String cast;
    private String runtime;
    private String country;
    private String trailer;
    private String year;
    /**
     * When non-empty, extractSeason returns this as is instead of reading the title.
     */
    public String season;
    private String provider;
    private String rating;
    private String source;
    private String key;

    public String subtitle;
    public String displayTitle;
    /**
     * Once isAdult() sets this from an age marker in the title, only setAdult clears it.
     */
    boolean isAdult;

    /**
     * Most strings start empty so isSeries and the contains checks work before setters run; id,
     * image, runtime, trailer, season and displayTitle start null.
     */
    public MediaItem(){
        subtitle = "";
        cast = "";
        country = "";
        year = "";
        key = "";
        source = "";
        provider = "";
        title = "";
        rating = "";
        isAdult = false;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAdult(boolean adult) {
        isAdult = adult;
    }


    public boolean isAdult(){
        // An age marker such as "18+" or "+16" anywhere in the title, e.g. "Film 18+", sets the
        // flag for good.
        if(title != null && (title.contains("+18") || title.contains("18+") || title.contains("+16") || title.contains("16+")))
            isAdult = true;
        return isAdult;
    }

    /**
     * For a series "Romeo and Juliet: Season 1 (1)" this gives subtitle "Season 1" and
     * displayTitle "Romeo and Juliet:"; for a non-series "Heat (1995)" it gives "1995" and "Heat".
     * Any exception falls back to the raw title with an empty subtitle.
     */
    public void parseTitle(){
        String tmpTitle = title;
        try{
            if(title == null)
                return;
            // This accepts three spellings, but extractSeason only finds "Season", so a title with
            // just "SEASON" gets the raw title as displayTitle. isSeries needs a non-null source.
            if(isSeries() && (title.contains("Season") || title.contains("SEASON") || title.contains("season"))){
                String season = extractSeason();
                if(season != null && season.length() > 0) {
                    subtitle = "Season " + season;
                    String name = extractBaseTitle();
                    if (name.length() > 0)
                        displayTitle = name;
                }else{
                    displayTitle = title;
                }
            }
            if(!isSeries() && title.endsWith(")")){
                subtitle = extractYear();
                // With no four-digit year extractYear returns "", so only the brackets go: "Alien
                // (Director's Cut)" becomes "Alien Director's Cut".
                displayTitle = title.replace(subtitle,"").replace("(","").replace(")","").trim();
            }
        }catch (Exception ex){
            ex.printStackTrace();
            displayTitle = tmpTitle;
            subtitle = "";
        }
        // Neither field is null on return; an unset displayTitle takes the raw title.
        if(subtitle==null)
            subtitle = "";
        if(displayTitle == null)
            displayTitle = tmpTitle;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getId() {
        return id;
    }


    /**
     * decodes HTML before trimming, so "Tom &amp; Jerry " becomes "Tom & Jerry". If decoding
     * throws, the raw title is trimmed instead.
     */
    public void setTitle(String title) {
        String tmpTitle = title;
        try {
            // The flags overload of Html.fromHtml exists only from API 24, so older devices use
            // the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                tmpTitle = String.valueOf(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
            else
                tmpTitle = String.valueOf(Html.fromHtml(title));
        }catch (Exception ex){
            ex.printStackTrace();
        }
        this.title = tmpTitle.trim();
    }

    public String getProvider() {
        return provider;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public void setTrailer(String trailer) {
        this.trailer = trailer;
    }

    public String getImage() {
        return image;
    }

    public void setRuntime(String runtime) {
        this.runtime = runtime;
    }

    public String getTrailer() {
        return trailer;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getRuntime() {
        // Unset runtime is reported, and stored, as "-1".
        if(runtime == null)
            runtime = "-1";
        return runtime;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getCountry() {
        return country;
    }

    public void setCast(String cast) {
        this.cast = cast;
    }

    public String getRating() {
        return rating;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getCast() {
        return cast;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getYear() {
        return year;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getKey() {
        return key;
    }

    public String getSource() {
        return source;
    }

    public String computeKey() {
        String key = "";
        // Year branch: the last six characters are taken as "(yyyy)" and removed with the
        // brackets, so "Heat (1995)" gives "Heat". It returns at once without the upper-casing
        // below; a title under six characters makes substring throw and "" is returned.
        if (getTitle().endsWith(")") && !getTitle().contains("Season") && !getTitle().contains("SEASON") && !getTitle().contains("season")) {
            try {
                String year = getTitle().substring(getTitle().length() - 6).replace("(", "").replace(")", "").trim();
                key = getTitle().replace(year, "").replace("(", "").replace(")", "").trim();
            }catch (Exception ex){
                ex.printStackTrace();
            }
            if (key != null)
                return key;
        }
        // Otherwise keep the text before the first "(", and if a season word is there cut the full
        // title at that word, drop brackets and collapse double spaces once: "Romeo and Juliet
        // Season 1 (1)" gives "Romeo and Juliet".
        if (getTitle().contains("(")) {
            key = getTitle().split("\\(")[0];

            if (key.contains("Season")) {
                key = getTitle().split("Season")[0].replace("(", "").replace(")", "").trim().replace("  ", " ");
            } else if (key.contains("season")) {
                key = getTitle().split("season")[0].replace("(", "").replace(")", "").trim().replace("  ", " ");
            } else if (key.contains("SEASON")) {
                key = getTitle().split("SEASON")[0].replace("(", "").replace(")", "").trim().replace("  ", " ");
            }
        } else {
            key = getTitle();
            if (key.contains("Season")) {
                key = getTitle().split("Season")[0].replace("(", "").replace(")", "").trim().replace("  ", " ");
            } else if (key.contains("season")) {
                key = getTitle().split("season")[0].replace("(", "").replace(")", "").trim().replace("  ", " ");
            } else if (key.contains("SEASON")) {
                key = getTitle().split("SEASON")[0].replace("(", "").replace(")", "").trim().replace("  ", " ");
            }
        }

        // A hyphen sends the cut back to the full title: "Spider-Man Season 2" ends as "SPIDER".
        if (key.contains("-")) {
            key = getTitle().split("-")[0];
        }
        // Under five characters falls back to the whole title: "Up - Extended" gives "UP -
        // EXTENDED".
        if (key == null || key.length() < 5)
            key = getTitle();
        key = key.trim().toUpperCase();
        return key;
    }

    /**
     * Same cuts as the lower half of computeKey, without the year branch or upper-casing, and with
     * apostrophes removed.
     */
    public String extractBaseTitle() {
        String name = "";
        if (getTitle().contains("(")) {
            name = getTitle().split("\\(")[0];

            if (name.contains("Season")) {
                name = getTitle().split("Season")[0].replace("(", "").replace(")", "").trim().replace("  ", " ");
            } else if (name.contains("season")) {
                name = getTitle().split("season")[0].replace("(", "").replace(")", "").trim().replace("  ", " ");
            } else if (name.contains("SEASON")) {
                name = getTitle().split("SEASON")[0].replace("(", "").replace(")", "").trim().replace("  ", " ");
            }
        } else {
            name = getTitle();
            if (name.contains("Season")) {
                name = getTitle().split("Season")[0].replace("(", "").replace(")", "").trim().replace("  ", " ");
            } else if (name.contains("season")) {
                name = getTitle().split("season")[0].replace("(", "").replace(")", "").trim().replace("  ", " ");
            } else if (name.contains("SEASON")) {
                name = getTitle().split("SEASON")[0].replace("(", "").replace(")", "").trim().replace("  ", " ");
            }
        }
        if (name.contains("-")) {
            name = getTitle().split("-")[0];
        }
        if (name == null || name.length() < 5)
            name = getTitle();
        return name.replace("'", "").trim();
    }

    /**
     * Cuts the title like extractBaseTitle, then keeps only ASCII letters and digits in lower
     * case: "Tom & Jerry" becomes "tomjerry".
     */
    public String buildSlug() {

        String slug = "";
        if (getTitle().contains("(")) {
            slug = getTitle().split("\\(")[0];

            if (slug.contains("Season")) {
                slug = getTitle().split("Season")[0].replace("(", "").replace(")", "").trim().replace("  ", " ");
            } else if (slug.contains("season")) {
                slug = getTitle().split("season")[0].replace("(", "").replace(")", "").trim().replace("  ", " ");
            } else if (slug.contains("SEASON")) {
                slug = getTitle().split("SEASON")[0].replace("(", "").replace(")", "").trim().replace("  ", " ");
            }
        } else {
            slug = getTitle();
            if (slug.contains("Season")) {
                slug = getTitle().split("Season")[0].replace("(", "").replace(")", "").trim().replace("  ", " ");
            } else if (slug.contains("season")) {
                slug = getTitle().split("season")[0].replace("(", "").replace(")", "").trim().replace("  ", " ");
            } else if (slug.contains("SEASON")) {
                slug = getTitle().split("SEASON")[0].replace("(", "").replace(")", "").trim().replace("  ", " ");
            }
        }

        if (slug.contains("-")) {
            slug = getTitle().split("-")[0];
        }
        if (slug == null || slug.length() < 5)
            slug = getTitle();

        try {
            // strip every character that is not a letter or a digit
            Matcher matcher = Pattern.compile("[^a-zA-Z0-9]").matcher(slug);
            // The matcher scans the unchanged slug while each found character, backslash-escaped
            // as a regex, is removed everywhere in the working copy; an exception stops this and
            // keeps the partial result.
            while (matcher.find()) {
                slug = slug.replaceAll("\\" + matcher.group(), "");
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return slug.replace("'", "").trim().toLowerCase();
    }




    /**
     * For example "goseries" and "is_series" count as series; source must not be null.
     */
    public boolean isSeries() {
        return source.contains("serie");
    }

    /**
     * Returns a one- or two-character season number or "". The season field wins, and non-series
     * items give "".
     */
    public String extractSeason(){
        String season = "";
        if( this.season != null && this.season.length() > 0)
            return this.season;
        if(!isSeries())
            return season;
        if(title.contains("(Season")){ //Romeo and Juliet (Season 1) (1)
            try {
                String rest = getTitle().split("\\(Season")[1].trim();
                // A later "(" is required: "X (Season 1) (1)" gives "1", but "X (Season 1)" gives
                // "".
                if (rest.contains("(")) {
                    String[] seasn = rest.split("\\)");
                    if (seasn[0].length() == 1 || seasn[0].length() == 2) {
                        season = seasn[0];
                    }
                }
            }catch (Exception ex){
                ex.printStackTrace();
                season = "";
            }
        }else if(title.contains(": Season") || title.contains("- Season") || title.contains(":Season") || title.contains("-Season")){ //Romeo and Juliet: Season 1 (1)
            try {
                String rest = getTitle().split("Season")[1].trim();
                // Without a trailing bracket the whole rest counts, so "Show: Season 12" returns
                // "12".
                if (rest.contains("(")) {
                    String[] seasn = rest.split("\\s*\\(");
                    if (seasn[0].length() == 1 || seasn[0].length() == 2) {
                        season = seasn[0];
                    }
                } else {
                    rest = rest.trim();
                    if (rest.length() == 1 || rest.length() == 2) {
                        return rest;
                    }
                }
            }catch (Exception ex){
                ex.printStackTrace();
                season = "";
            }
        }else if(title.contains("Season")){ //Romeo and Juliet Season 1 (1)
            // Same parsing as the branch above, for titles with no separator before the word.
            try {
                String rest = getTitle().split("Season")[1].trim();
                if (rest.contains("(")) {
                    String[] seasn = rest.split("\\s*\\(");
                    if (seasn[0].length() == 1 || seasn[0].length() == 2) {
                        season = seasn[0];
                    }
                } else {
                    rest = rest.trim();
                    if (rest.length() == 1 || rest.length() == 2) {
                        return rest;
                    }
                }
            }catch (Exception ex){
                ex.printStackTrace();
                season = "";
            }
        }
        return season;
    }

    /**
     * Maps known source names to numeric codes as text; several share a code, and unlisted sources
     * give "1", as "solar_st_movies" does.
     */
    public String sourceId() {
        String src = "1";
        if (source.equals("goseries") || source.equals("yes_series") || source.equals("solar_series")) {
            return "9";
        } else if (source.equals("cafe_series")) {
            return "8";
        } else if (source.equals("fmovies_series_io")) {
            return "7";
        } else if (source.equals("solar_st_series")) {
            return "6";
        } else if (source.equals("fmovies_io")) {
            return "2";
        } else if (source.equals("cafemovie")) {
            return "3";
        } else if (source.equals("is_movies")) {
            return "5";
        } else if (source.equals("is_series")) {
            return "10";
        } else if (source.equals("gomovies") || source.equals("yes_movies") || source.equals("solar_movies")) {
            return "4";
        } else if (source.equals("solar_st_movies")) {
            return "1";
        }
        return src;
    }

    /**
     * Keeps the last six characters of a title ending in ")" only if four remain after dropping
     * brackets and trimming; titles under six characters throw inside, which is caught, and give
     * "".
     */
    public String extractYear() {
        String y  = "";
        try {
            if (getTitle().endsWith(")")) {
                y = getTitle().substring(getTitle().length() - 6).replace("(", "").replace(")", "").trim();
            }else
                y = "";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (y != null && y.length() == 4)
            return y;
        return "";
    }


    /**
     * Null provider or source becomes "" as a side effect, so later isSeries and sourceId calls
     * see "" rather than null.
     */
    public boolean isAnime() {
        if(provider==null)
            provider = "";
        if(source == null)
            source = "";
        return provider.contains("9anime") || source.contains("anime");
    }

    public boolean isCartoon() {
        if(source == null)
            source = "";
        return source.contains("cartoon");
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret=false;
        try{
           ret = computeKey().equals(((MediaItem)obj).computeKey());
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return ret;
    }

    @Override
    public int hashCode() {
        try{
            return computeKey().hashCode();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Copies the five fields LegacyItem.toMediaItem restores; on the way back the title goes
     * through setTitle and is decoded and trimmed again.
     */
    public LegacyItem toLegacyItem(){
        LegacyItem legacyItem=new LegacyItem();
        legacyItem.title = title;
        legacyItem.source = source;
        legacyItem.provider = provider;
        legacyItem.year = year;
        legacyItem.image = image;
        return legacyItem;
    }

    /**
     * Copies the eight fields StoredItem.toMediaItem restores.
     */
    public StoredItem toStoredItem() {
        StoredItem storedItem = new StoredItem();
        storedItem.title = title;
        storedItem.provider = provider;
        storedItem.year = year;
        storedItem.source = source;
        storedItem.key = key;
        storedItem.image = image;
        storedItem.rating = rating;
        storedItem.cast = cast;
        return storedItem;
    }
}
