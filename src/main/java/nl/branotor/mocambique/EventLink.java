/*
 * Plain holder pairing a language code with a link; insertEventLinks binds both values into the
 * rows of a link table.
 */
package nl.branotor.mocambique;

public class EventLink {
    private String language;
    private String link;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
