/*
 * Looks up one named row in the RMMSettings table of the shared Persistence and parses its
 * SETTING_VALUE text as a JSON object into a map.
 */
package com.me.rmm.util.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.rmm.ads.util.AdsCommonUtilExtn;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RMMSettingsUtil {

    private static String tableRMMSettings = "RMMSettings";

    /**
     * The JSON value of the stored setting as a map; an empty map when the setting is not stored.
     */
    public static Map<String, Object> getSettingsAsMap(String settingName) throws DataAccessException {
        // Matches SETTING_NAME exactly; when several rows match, only the first is read.
        DataObject dobj = AdsCommonUtilExtn.getPersistence().get(tableRMMSettings, new Criteria(new Column(tableRMMSettings, "SETTING_NAME"), settingName, QueryConstants.EQUAL));
        if (dobj.isEmpty()) {
            return new HashMap<>();
        }
        // SETTING_VALUE must be JSON object text, e.g. '{ticketType:Incident}' gives
        // {ticketType=Incident}; text that is not a JSON object makes the JSONObject constructor
        // throw.
        return new JSONObject((String) dobj.getFirstRow(tableRMMSettings).get("SETTING_VALUE")).toMap();
    }
}
