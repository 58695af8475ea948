/*
 * Plain mutable holder of a query's numeric settings, language and text.
 */
package com.fenlerel.msdict.query;

public class QueryBase {
    public int type;
    public int mode;
    public int kind;
    public int index;
    public String lang;
    public String text;
}
