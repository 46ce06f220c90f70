/*
 * Holds one feed entry as five independent string values (title, subtitle, image URL, link and
 * date), each read and written through its own getter and setter. Every field starts as null and
 * nothing is checked or converted, so the date keeps whatever text form the caller gave it.
 */
package nl.branotor.mocambique;

public class FeedItem {
    private String title;

    private String subtitle;

    private String imageUrl;

    private String link;

    private String date;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
