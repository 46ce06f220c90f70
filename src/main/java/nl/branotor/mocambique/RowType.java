package nl.branotor.mocambique;

/**
 * The view types of the headlines list rows.
 */
public enum RowType {
    HEADLINE_ROW, INTERNATIONAL_ROW, EDIT_MORE_ROW, LOCAL_AFRICA_ROW, REGIONAL_ROW, REPORT_ROW, EDIT_MORE_REPORT_ROW
}
