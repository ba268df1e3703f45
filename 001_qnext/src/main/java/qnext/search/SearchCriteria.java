package qnext.search;

/**
 * One term of a user search: the value looked for, the field it is looked for in (1 uid, 2 user
 * name, 3 first, 4 last, 5 middle name, 6 e-mail, 7 gender, 9 country, 10 city, 11 province,
 * 12 address, 14 home phone, ...), how it joins the terms before it (2 OR, else AND) and whether
 * the value must match exactly (1).
 */
public class SearchCriteria {

    private String value;
    private int fieldType;
    private int operator;
    private int exactMatch;

    public SearchCriteria(String value, int fieldType, int operator, int exactMatch) {
        this.value = value;
        this.fieldType = fieldType;
        this.operator = operator;
        this.exactMatch = exactMatch;
    }

    public String getValue() {
        return value;
    }

    public int getFieldType() {
        return fieldType;
    }

    public int getOperator() {
        return operator;
    }

    public int isExactMatch() {
        return exactMatch;
    }
}
