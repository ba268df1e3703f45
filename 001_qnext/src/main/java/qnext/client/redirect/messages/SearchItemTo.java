package qnext.client.redirect.messages;

/**
 * One term of a user search as sent to the server: the field, the value to look for, whether
 * the value must match exactly, and how the term joins the ones before it ("AND" or "OR").
 */
public class SearchItemTo {

    private String fieldName;
    private String fieldValue;
    private boolean exactMatch;
    private String operator;

    public SearchItemTo() {
    }

    public SearchItemTo(String fieldName, String fieldValue, boolean exactMatch, String operator) {
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
        this.exactMatch = exactMatch;
        this.operator = operator;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public boolean isExactMatch() {
        return exactMatch;
    }

    public void setExactMatch(boolean exactMatch) {
        this.exactMatch = exactMatch;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }
}
