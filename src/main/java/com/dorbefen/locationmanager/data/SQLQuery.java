/*
 * Produces the ORDER BY text LocationDAO.all uses, always ascending, so rows come back oldest
 * first by id.
 */
package com.dorbefen.locationmanager.data;

/**
 * A query over a stored table; the default one selects all rows, oldest first.
 */
public class SQLQuery {

    public static SQLQuery create() {
        return new SQLQuery();
    }

    /** The ORDER BY clause over the given column, which grows with each new row. */
    public String orderBy(String column) {
        return column + " ASC";
    }
}
