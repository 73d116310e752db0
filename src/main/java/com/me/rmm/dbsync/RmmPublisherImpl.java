/*
 * Builds a sync event as a JSON array of row objects, each holding MODULE, OPERATION and a COLUMNS
 * array. A row takes three steps in order: createRow starts currentRow, columns are added to it,
 * then addRowtoEvent appends it. The module comes from the table-to-module map. A column is
 * published only when DBSyncModulesContainer returns sync details for its table and name, and its
 * values are then published as text.
 */
package com.me.rmm.dbsync;

import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.dbsync.DBSyncModulesContainer;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the sync event: rows of {MODULE, OPERATION, COLUMNS: [{NAME, VALUE, ORIGINAL_VALUE}]}.
 */
public class RmmPublisherImpl {

    /**
     * Read once at construction. A table with no entry yields a null module, which JSONObject.put
     * treats as removing the key, so that row has no MODULE at all.
     */
    protected Map<String, String> tableModuleMap = DBSyncModulesContainer.getTableModuleMap();

    /**
     * Only grows: rows are never removed, so a publisher's event holds every row added since it
     * was constructed.
     */
    private final JSONArray event = new JSONArray();

    /**
     * Null until the first createRow, so addColumn or addRowtoEvent before it would fail or append
     * null.
     */
    private JSONObject currentRow;

    /** Publishes every synced column of the row under its table's module. */
    public void addRow(Row row) throws Exception {
        String tableName = row.getOriginalTableName();
        String moduleName = tableModuleMap.get(tableName);
        createRow(moduleName, row.getOperationIndex());
        createEventColumnForAllData(moduleName, tableName, row.getOperationIndex(), row);
        addRowtoEvent();
    }

    /** Publishes the changed columns of the row that are synced. */
    public void addRow(Row row, List<String> changedColumns) throws Exception {
        String tableName = row.getOriginalTableName();
        createRow(tableModuleMap.get(tableName), row.getOperationIndex());
        // Only names that are both in changedColumns and known to DBSyncModulesContainer for this
        // table reach the row; the others are skipped silently.
        addSyncedColumns(tableName, row, changedColumns);
        addRowtoEvent();
    }

    public void createRow(String moduleName, int operation) {
        currentRow = new JSONObject().put("MODULE", moduleName).put("OPERATION", operation).put("COLUMNS", new JSONArray());
    }

    /** Adds to the current row, also after it is in the event. */
    public void addColumn(String name, String value, String originalValue) {
        // JSONObject.wrap turns a null value into JSONObject.NULL, so NAME, VALUE and
        // ORIGINAL_VALUE are always present as keys even when a value is null.
        currentRow.getJSONArray("COLUMNS").put(new JSONObject().put("NAME", name)
                .put("VALUE", JSONObject.wrap(value)).put("ORIGINAL_VALUE", JSONObject.wrap(originalValue)));
    }

    public void addRowtoEvent() {
        // Appends the object itself, not a copy, which is why addColumn can still change a row
        // already in the event; appending twice without a new createRow adds the same object
        // twice.
        event.put(currentRow);
    }

    /** The rows built so far. */
    public JSONArray getEvent() {
        // The live array, so rows added after this call still appear in what the caller holds.
        return event;
    }

    public void createEventColumnForAllData(String moduleName, String tableName, int operation, Row row) {
        // Offers every column the row reports, leaving the sync-details check to drop unsynced
        // ones.
        addSyncedColumns(tableName, row, row.getColumns());
    }

    public JSONObject constructColumn(Row row, JSONObject columnSyncDetails) {
        String columnName = columnSyncDetails.getString("COLUMN_NAME");
        // Reads values by the column name from the sync details, so a column absent from the row
        // gives NULL rather than an error.
        return new JSONObject().put("NAME", columnName)
                .put("VALUE", JSONObject.wrap(row.get(columnName))).put("ORIGINAL_VALUE", JSONObject.wrap(row.getOriginalValue(columnName)));
    }

    private void addSyncedColumns(String tableName, Row row, List<String> columnNames) {
        for (String columnName : columnNames) {
            JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName);
            if (columnSyncDetails != null) {
                JSONObject column = constructColumn(row, columnSyncDetails);
                // optString renders NULL as an empty string and other values as their text, e.g. a
                // Long 1 becomes "1" and a missing original becomes "".
                addColumn(column.getString("NAME"), column.optString("VALUE"), column.optString("ORIGINAL_VALUE"));
            }
        }
    }
}
