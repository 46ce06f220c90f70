package nl.branotor.mocambique;

/**
 * One row of the settings table: a setting's title and its value.
 */
public class SettingEntry {
    private String title;
    private int value;

    public SettingEntry(String title, int value) {
        this.title = title;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public int getValue() {
        return value;
    }
}
