/*
 * Four public fields, all null until a caller sets them, with no behaviour.
 */
package qnext.client.internal;

public class ResourceSearchCriterion {
    public String field = null;
    public String value = null;
    public Integer operator = null;
    public Integer join = null;
}
