package nl.branotor.mocambique;

/**
 * One newspaper of the np_* tables: its id, title, site link, type ("single", "multi" or
 * "no rss") and visibility ("true" shows it).
 */
public class FeedSource {
    private String id;
    private String title;
    private String link;
    private String type;
    private String visibility;

    public FeedSource(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }
}
