/*
 * Runs one sync publish from a JSON description. publish empties the shared Persistence and
 * reloads it with the input's stored rows. It then sets the current thread's credential from the
 * optional user. Each change is turned into a Row through toRow and toJava and passed to a single
 * DcPublisherImpl, whose event is returned. main reads that description from the path in its first
 * argument and prints the event indented by two spaces.
 */
package com.me.rmm.example;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.dc.dbsync.DcPublisherImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plays the sync host: stores the input's rows, signs its user in, hands each changed row to a
 * DcPublisherImpl and prints the event.
 */
public class SyncHostExample {

    /**
     * Needs the input path as the first argument; with no arguments args[0] throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        JSONObject input = new JSONObject(Files.readString(Path.of(args[0])));
        System.out.println(publish(input).toString(2));
    }

    /** Input: {"user": {"loginName", "domainName"}, "stored": {table: [values]}, "changes": [change]}. */
    public static JSONArray publish(JSONObject input) throws Exception {
        Persistence persistence = AdsCommonUtilExtn.getPersistence();
        // getPersistence returns one static instance for the whole JVM, so clearing it first means
        // each call sees only its own stored rows and none left from an earlier call.
        persistence.clear();
        JSONObject stored = input.optJSONObject("stored", new JSONObject());
        for (String table : stored.keySet()) {
            for (Object values : stored.getJSONArray(table)) {
                // Stored rows get operation 0 and no original values; they only feed the lookups
                // the publisher makes, not the event.
                persistence.add(toRow(table, (JSONObject) values, new JSONObject(), 0));
            }
        }
        JSONObject user = input.optJSONObject("user");
        // A missing user sets a null credential instead of leaving the old one in place, so a call
        // without a user never inherits an earlier call's sign-in on the same thread.
        AuthUtil.setUserCredential(user == null ? null : new Credential(user.getString("loginName"), user.getString("domainName")));
        DcPublisherImpl publisher = new DcPublisherImpl();
        // changes is required and getJSONArray throws when it is absent. One publisher collects
        // every row, so the returned event keeps the input order.
        for (Object item : input.getJSONArray("changes")) {
            JSONObject change = (JSONObject) item;
            Row row = toRow(change.getString("table"), change.getJSONObject("values"),
                    change.optJSONObject("original", new JSONObject()), change.getInt("operation"));
            JSONArray changedColumns = change.optJSONArray("changedColumns");
            // Without changedColumns the row goes through the whole-row addRow; with it only the
            // listed names are offered, e.g. [CUSTOMER_EMAIL, NOTES].
            if (changedColumns == null) {
                publisher.addRow(row);
            } else {
                List<String> columns = new ArrayList<>();
                changedColumns.forEach(c -> columns.add((String) c));
                publisher.addRow(row, columns);
            }
        }
        return publisher.getEvent();
    }

    private static Row toRow(String table, JSONObject values, JSONObject original, int operation) {
        Row row = new Row(table);
        row.setOperationIndex(operation);
        // Columns are set in sorted name order rather than JSONObject's unordered key order, so
        // the row is built the same way on every run.
        new TreeSet<>(values.keySet()).forEach(c -> row.set(c, toJava(c, values.get(c))));
        original.keySet().forEach(c -> row.setOriginalValue(c, toJava(c, original.get(c))));
        return row;
    }

    /** Numbers become Long, SESSION_EXPIRY_TIME Integer; text and booleans stay as they are. */
    private static Object toJava(String column, Object value) {
        // JSON null arrives as the JSONObject.NULL sentinel and is stored as a real Java null.
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof Number) {
            // A JSON 1800 becomes Integer 1800 for SESSION_EXPIRY_TIME and Long for any other
            // column, e.g. CUSTOMER_ID 1 becomes 1L. The casts to Object stop the conditional from
            // promoting the int branch to long.
            return column.equals("SESSION_EXPIRY_TIME") ? (Object) ((Number) value).intValue() : (Object) ((Number) value).longValue();
        }
        return value;
    }
}
