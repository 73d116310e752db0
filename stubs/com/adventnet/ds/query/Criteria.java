/* Stand-in for the framework's query criterion: one column compared with one value. */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.Map;
import java.util.Objects;

public class Criteria {

    private final Column column;
    private final Object value;
    private final int comparator;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    /** Whether the row of the criterion's table in one joined combination holds the value. */
    public boolean matches(Map<String, Row> rows) {
        // Comparators besides EQUAL throw here; the framework's Criteria also handles others, like
        // NOT_EQUAL.
        if (comparator != QueryConstants.EQUAL) {
            throw new UnsupportedOperationException("Comparator " + comparator);
        }
        Row row = rows.get(column.getTableAlias());
        return row != null && Objects.equals(row.get(column.getColumnName()), value);
    }
}
