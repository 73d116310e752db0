/* Stand-in for the framework's row: a table's column values, their original values and the sync operation (1, 2 or 3). */
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Row {

    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Object> originalValues = new HashMap<>();
    private int operationIndex;

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getOriginalTableName() {
        return tableName;
    }

    public int getOperationIndex() {
        return operationIndex;
    }

    public void setOperationIndex(int operationIndex) {
        this.operationIndex = operationIndex;
    }

    public List<String> getColumns() {
        return new ArrayList<>(values.keySet());
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }

    public Long getLong(String columnName) {
        return (Long) values.get(columnName);
    }

    public String getString(String columnName) {
        return (String) values.get(columnName);
    }

    public Object getOriginalValue(String columnName) {
        return originalValues.get(columnName);
    }

    public void set(String columnName, Object value) {
        values.put(columnName, value);
    }

    public void setOriginalValue(String columnName, Object value) {
        originalValues.put(columnName, value);
    }
}
