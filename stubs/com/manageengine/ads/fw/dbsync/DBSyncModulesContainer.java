/*
 * Stand-in for the sync framework's module container: reads the module definitions
 * (dbsync-modules.json: each module with its table and synced columns) and answers from them.
 */
package com.manageengine.ads.fw.dbsync;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBSyncModulesContainer {

    private static final Map<String, String> TABLE_MODULES = new HashMap<>();
    private static final Map<String, JSONObject> COLUMN_SYNC_DETAILS = new HashMap<>();

    static {
        try (InputStream in = DBSyncModulesContainer.class.getResourceAsStream("/dbsync-modules.json")) {
            JSONArray modules = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < modules.length(); i++) {
                JSONObject module = modules.getJSONObject(i);
                String table = module.getString("TABLE");
                TABLE_MODULES.put(table, module.getString("MODULE"));
                for (Object column : module.getJSONArray("COLUMNS")) {
                    COLUMN_SYNC_DETAILS.put(table + "." + column, new JSONObject().put("TABLE_NAME", table).put("COLUMN_NAME", column));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Table name to the name of the module that syncs it. */
    public static Map<String, String> getTableModuleMap() {
        return new HashMap<>(TABLE_MODULES);
    }

    /** The sync details of a column, or null when the column is not synced. */
    public static JSONObject getColumnSyncDetails(String tableName, String columnName) {
        return COLUMN_SYNC_DETAILS.get(tableName + "." + columnName);
    }
}
