/* Stand-in for the framework's data object: the distinct rows of each table that a query found. */
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataObject {

    private final Map<String, List<Row>> rows = new LinkedHashMap<>();

    void add(String tableName, Row row) {
        List<Row> tableRows = rows.computeIfAbsent(tableName, t -> new ArrayList<>());
        if (tableRows.stream().noneMatch(r -> r == row)) {
            tableRows.add(row);
        }
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public Row getRow(String tableName) {
        List<Row> tableRows = rows.get(tableName);
        return tableRows == null ? null : tableRows.get(0);
    }

    public Row getFirstRow(String tableName) {
        return getRow(tableName);
    }

    public Iterator<Row> getRows(String tableName) {
        return rows.getOrDefault(tableName, List.of()).iterator();
    }
}
