/*
 * Turns database row changes into sync events. Each addRow overload looks up the module registered
 * for the row's original table in tableModuleMap and branches on it. A handled module opens an
 * event row with createRow, fills it through addColumn from the changed row and from extra
 * persistence lookups, adds the acting user with addEventUserDetails, and passes the row to
 * addRowtoEvent; any other module is passed to RmmPublisherImpl. Helpers that only add columns
 * rely on their caller to open and finish the row, while publishUserDetails,
 * publishPasswordDetails and publishIntegrationDetails finish it themselves and can end up
 * publishing nothing.
 */
package com.me.rmm.dc.dbsync;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.security.Encoder;
import com.manageengine.ads.fw.dbsync.DBSyncModulesContainer;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.dbsync.RmmPublisherImpl;
import com.me.rmm.util.settings.RMMSettingsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DcPublisherImpl extends RmmPublisherImpl {

    /**
     * Looked up by name, so every class asking for "RmmLogger" writes to the same log.
     */
    private static Logger logger = Logger.getLogger("RmmLogger");

    /**
     * Used by addCustomerInfoColumns both as the table to query and as the name of the row to read
     * back.
     */
    private static String tableCustomerInfo = "CustomerInfo";

    /**
     * Overload that receives no column list; it publishes the full column set for most modules and
     * has module branches the list-taking overload lacks, such as DeleteUser and
     * RemoteOfficeDelete.
     */
    @Override
    public void addRow(Row row) throws Exception {
        int operation = row.getOperationIndex();
        String tableName = row.getOriginalTableName();
        // Routing uses the module mapped to the original table name, so different tables share one
        // branch; for example the user branches get either AaaContactInfo rows or rows carrying
        // LOGIN_ID, and publishUserDetails handles both.
        String moduleName = tableModuleMap.get(tableName);
        // ADSProductAPIS is only kept out of the INFO log; its rows are still routed below.
        if (moduleName != null && !moduleName.equalsIgnoreCase("ADSProductAPIS")) {
            logger.log(Level.INFO, "DC publisher publishing for module - " + moduleName + " & table - " + tableName);
        }
        if (moduleName.equals("CustomerManagement")) {
            createRow(moduleName, operation);
            // Operations 1 and 2 send every synced column plus a header name whose third argument
            // is "--"; operation 3 sends only CUSTOMER_NAME.
            if (operation == 1 || operation == 2) {
                createEventColumnForAllData(moduleName, tableName, operation, row);
                addColumn("HEADER_DISPLAY_NAME", String.valueOf(row.get("CUSTOMER_NAME")), "--");
            } else if (operation == 3) {
                addColumn("CUSTOMER_NAME", String.valueOf(row.get("CUSTOMER_NAME")), "");
            }
            addEventUserDetails();
            addRowtoEvent();
        } else if (moduleName.equals("RemoteOffice")) {
            createRow(moduleName, operation);
            createEventColumnForAllData(moduleName, tableName, operation, row);
            // Proxy and branch office columns come after the generic columns; failures inside
            // addExtraColumnProxyRO are logged there, so this row is still published.
            addExtraColumnProxyRO(row, operation);
            addEventUserDetails();
            addRowtoEvent();
            // Runs only after this row reaches addRowtoEvent, because it opens its own RMMSettings
            // row with createRow and publishes it as a second event.
            publishEventForSDPSync();
        } else if (moduleName.equals("RemoteOfficeDelete")) {
            createRow(moduleName, operation);
            createEventColumnForAllData(moduleName, tableName, operation, row);
            addEventUserDetails();
            addRowtoEvent();
        } else if (Arrays.asList("AaaPasswordRule", "AaaPasswordProfile", "AaaAccAdminProfile").contains(moduleName)) {
            createRow(moduleName, operation);
            createEventColumnForAllData(moduleName, tableName, operation, row);
            addEventUserDetails();
            addRowtoEvent();
        } else if (moduleName.equals("UserManagement") || moduleName.equals("DeleteUser")) {
            createRow(moduleName, operation);
            // publishUserDetails adds the user details and calls addRowtoEvent itself, and only
            // when its lookup query returns rows.
            publishUserDetails(row, operation);
        } else if (moduleName.equals("PasswordManagement")) {
            createRow(moduleName, operation);
            publishPasswordDetails(row);
        } else if (moduleName.contains("NatSettings")) {
            createRow(moduleName, operation);
            createEventColumnForAllData(moduleName, tableName, operation, row);
            addEventUserDetails();
            addRowtoEvent();
        } else if (moduleName.equals("UserPersonalization") || moduleName.equals("LanguageSettings")) {
            createRow(moduleName, operation);
            createEventColumnForAllData(moduleName, tableName, operation, row);
            // Adds the session timeout and language columns between the generic columns and the
            // user details.
            updatePersonalization(row);
            addEventUserDetails();
            addRowtoEvent();
        } else if (moduleName.equals("SDPIntegration")) {
            createRow(moduleName, operation);
            createEventColumnForAllData(moduleName, tableName, operation, row);
            // publishIntegrationDetails finishes the row, so no addRowtoEvent follows here.
            publishIntegrationDetails(row);
        } else if (moduleName.equals("RMMSettings")) {
            createRow(moduleName, operation);
            // publishRMMSettings only adds columns; the user details and addRowtoEvent come right
            // after.
            publishRMMSettings(row);
            addEventUserDetails();
            addRowtoEvent();
        } else {
            super.addRow(row);
            // For these two modules the acting user is appended after the parent class has handled
            // the row.
            if (moduleName.equals("CustomerAddress") || moduleName.equals("RMMIntegProduct")) {
                addEventUserDetails();
            }
        }
    }

    /**
     * These are all inner joins except LoginUserCustomerMapping and CustomerInfo, so a user missing
     * contact info, a role mapping or an RmmRole row yields no result.
     */
    private void getUserData(SelectQueryImpl sq1) {
        // Joins reach from the login through the user to contact info, role and customer mappings.
        Join rel1 = new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN);
        Join rel2 = new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN);
        Join rel3 = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN);
        Join rel4 = new Join("AaaLogin", "UsersRoleMapping", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN);
        Join rel5 = new Join("UsersRoleMapping", "UMRole", new String[]{"UM_ROLE_ID"}, new String[]{"UM_ROLE_ID"}, Join.INNER_JOIN);
        Join rel6 = new Join("AaaUser", "LoginUserCustomerMapping", new String[]{"USER_ID"}, new String[]{"DC_USER_ID"}, Join.LEFT_JOIN);
        Join rel7 = new Join("LoginUserCustomerMapping", "CustomerInfo", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.LEFT_JOIN);
        Join rel8 = new Join("UMRole", "RmmRole", new String[]{"UM_ROLE_ID"}, new String[]{"UM_ROLE_ID"}, Join.INNER_JOIN);
        sq1.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
        sq1.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
        sq1.addJoin(rel1);
        sq1.addJoin(rel2);
        sq1.addJoin(rel3);
        sq1.addJoin(rel4);
        sq1.addJoin(rel5);
        sq1.addJoin(rel6);
        sq1.addJoin(rel7);
        sq1.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
        sq1.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq1.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
        sq1.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
        sq1.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sq1.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        sq1.addSelectColumn(Column.getColumn("AaaContactInfo", "LANDLINE"));
        sq1.addSelectColumn(Column.getColumn("UsersRoleMapping", "LOGIN_ID"));
        sq1.addSelectColumn(Column.getColumn("UsersRoleMapping", "UM_ROLE_ID"));
        sq1.addSelectColumn(Column.getColumn("UMRole", "UM_ROLE_NAME"));
        sq1.addSelectColumn(Column.getColumn("UMRole", "UM_ROLE_ID"));
        sq1.addSelectColumn(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"));
        sq1.addSelectColumn(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"));
        sq1.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_ID"));
        sq1.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_NAME"));
        // The RmmRole join is added last but is still an inner join, so it narrows the result like
        // the others; its OPM_ROLE_NAME becomes UM_ROLE_NAME in the event.
        sq1.addJoin(rel8);
        sq1.addSelectColumn(Column.getColumn("RmmRole", "RMM_ROLE_ID"));
        sq1.addSelectColumn(Column.getColumn("RmmRole", "OPM_ROLE_NAME"));
    }

    /**
     * Filters on one login id; for operation 3 only the login name columns are selected, since the
     * published name then comes from the row itself and the query only has to return something.
     */
    private SelectQuery updateUserData(Long loginID, int operation) {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLoginExtn"));
        Criteria c = new Criteria(Column.getColumn("AaaLoginExtn", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
        sq.setCriteria(c);
        Join rel = new Join("AaaLoginExtn", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN);
        sq.addJoin(rel);
        sq.addSelectColumn(Column.getColumn("AaaLoginExtn", "LOGIN_ID"));
        sq.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
        sq.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
        // Every operation other than 3 pulls in the full user join set from getUserData.
        if (operation != 3) {
            getUserData(sq);
        }
        return sq;
    }

    /**
     * An AaaContactInfo row is mapped to its login id first; any other table must carry LOGIN_ID.
     * A -1 from a failed contact lookup is used as an ordinary id, and the event is published only
     * if the query returns rows.
     */
    private void publishUserDetails(Row row, int operation) throws Exception {
        Long loginID = -1L;
        if (row.getOriginalTableName().equalsIgnoreCase("AaaContactInfo")) {
            Long contactInfoID = row.getLong("CONTACTINFO_ID");
            loginID = getLoginIdFromContactInfo(contactInfoID);
        } else {
            loginID = Long.parseLong(row.get("LOGIN_ID").toString());
        }
        SelectQuery sq = updateUserData(loginID, operation);
        DataObject dobj = AdsCommonUtilExtn.getPersistence().get(sq);
        if (dobj != null && !dobj.isEmpty()) {
            if (operation != 3) {
                // Single rows are read per table, so the login, contact info, role and RmmRole
                // values come from one row of each in the result.
                Row logRow = dobj.getRow("AaaLogin");
                addColumn("NAME", String.valueOf(logRow.get("NAME")), "");
                addColumn("DOMAINNAME", String.valueOf(logRow.get("DOMAINNAME")), "");
                Row contactInfoRow = dobj.getRow("AaaContactInfo");
                addColumn("EMAILID", String.valueOf(contactInfoRow.get("EMAILID")), "");
                addColumn("LANDLINE", String.valueOf(contactInfoRow.get("LANDLINE")), "");
                Row userProfileRow = dobj.getRow("RmmRole");
                addColumn("UM_ROLE_NAME", String.valueOf(userProfileRow.get("OPM_ROLE_NAME")), "");
                Iterator<Row> rows = dobj.getRows("CustomerInfo");
                StringBuilder customers = new StringBuilder();
                Row roleRow = dobj.getRow("UMRole");
                // For an Administrator role the loop never runs and CUSTOMERS is "-1"; otherwise
                // each customer name is joined with a leading comma, e.g. A and B give ",A,B",
                // trimmed to "A,B" below.
                while (!String.valueOf(roleRow.get("UM_ROLE_NAME")).equals("Administrator") && rows.hasNext()) {
                    Row customerRow = rows.next();
                    customers.append(",").append(String.valueOf(customerRow.get("CUSTOMER_NAME")));
                }
                if (customers.length() > 0) {
                    addColumn("CUSTOMERS", customers.substring(1), "");
                } else {
                    // Also reached by a non-Administrator with no customer mapping, because the
                    // left joins yield no CustomerInfo rows.
                    addColumn("CUSTOMERS", "-1", "");
                }
            } else {
                // Operation 3 publishes only the name taken from the changed row.
                addColumn("NAME", String.valueOf(row.get("NAME")), "");
            }
            addEventUserDetails();
            addRowtoEvent();
        }
    }

    /**
     * Walks contact info to the user and then to the login; with more than one login for that user
     * only the first AaaLogin row is used.
     */
    private Long getLoginIdFromContactInfo(Long contactInfoID) throws DataAccessException {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaContactInfo"));
        Join rel1 = new Join("AaaContactInfo", "AaaUserContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN);
        Join rel2 = new Join("AaaUserContactInfo", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN);
        sq.addJoin(rel1);
        sq.addJoin(rel2);
        sq.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
        Criteria c = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactInfoID, QueryConstants.EQUAL);
        sq.setCriteria(c);
        DataObject dobj = AdsCommonUtilExtn.getPersistence().get(sq);
        if (!dobj.isEmpty()) {
            Row loginRow = dobj.getFirstRow("AaaLogin");
            return loginRow.getLong("LOGIN_ID");
        }

        logger.log(Level.WARNING, "Unable to fetch loginId from contactInfoId");
        // -1 signals that no login was found; the caller still builds its query with it.
        return -1L;
    }

    /**
     * Sends the stored authentication key through Encoder.convertFromBase as AUTH_KEY, then the
     * current OPM_SDP_SETTINGS values read from settings storage rather than from the row, and
     * finishes the row.
     */
    private void publishIntegrationDetails(Row row) throws Exception {
        addColumn("AUTH_KEY", Encoder.convertFromBase((String) row.get("AUTHENDICATION_KEY")), "");
        addColumnForOpmSdpSettings(RMMSettingsUtil.getSettingsAsMap("OPM_SDP_SETTINGS"));
        addEventUserDetails();
        addRowtoEvent();
    }

    /**
     * Every setting adds KEY; only OPM_SDP_SETTINGS also gets its three fields, parsed from
     * SETTING_VALUE as JSON, so a value that isn't valid JSON makes JSONObject throw and stops the
     * event.
     */
    private void publishRMMSettings(Row row) throws Exception {
        String key = (String) row.get("SETTING_NAME");
        String value = (String) row.get("SETTING_VALUE");
        addColumn("KEY", key, "");
        if (key.equals("OPM_SDP_SETTINGS")) {
            addColumnForOpmSdpSettings((new JSONObject(value)).toMap());
        }
    }

    /**
     * A missing key is written as the string "null", since String.valueOf of a null Object returns
     * "null".
     */
    private void addColumnForOpmSdpSettings(Map<String, Object> value) throws Exception {
        addColumn("ticketType", String.valueOf(value.get("ticketType")), "");
        addColumn("AutoSync", String.valueOf(value.get("AutoSync")), "");
        addColumn("futureSync", String.valueOf(value.get("futureSync")), "");
    }

    /**
     * Always publishes as operation 1 with the settings currently stored, whatever operation
     * triggered it.
     */
    private void publishEventForSDPSync() throws Exception {
        createRow("RMMSettings", 1);
        addColumn("KEY", "OPM_SDP_SETTINGS", "");
        addColumnForOpmSdpSettings(RMMSettingsUtil.getSettingsAsMap("OPM_SDP_SETTINGS"));
        addEventUserDetails();
        addRowtoEvent();
    }

    /**
     * Overload that also receives a column list; the log text calls these updated rows. Only the
     * CustomerManagement branch reads columnList directly, and the other branches match the
     * list-less overload except where noted.
     */
    @Override
    public void addRow(Row row, List<String> columnList) throws Exception {
        int operation = row.getOperationIndex();
        String tableName = row.getOriginalTableName();
        String moduleName = tableModuleMap.get(tableName);
        if (moduleName != null && !moduleName.equalsIgnoreCase("ADSProductAPIS")) {
            logger.log(Level.INFO, "DC publisher publishing updated row for module - " + moduleName + " & table - " + tableName);
        }
        if (moduleName.equals("CustomerManagement")) {
            createRow(moduleName, operation);
            // Only listed columns that have sync details in DBSyncModulesContainer are sent;
            // constructColumn supplies NAME, VALUE and ORIGINAL_VALUE, and optString turns a
            // missing value into "".
            for (String columnName : columnList) {
                JSONObject columnObj = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName);
                if (columnObj != null) {
                    JSONObject objJSON = constructColumn(row, columnObj);
                    addColumn(objJSON.getString("NAME"), objJSON.optString("VALUE"), objJSON.optString("ORIGINAL_VALUE"));
                }
            }

            String customerName = (String) row.get("CUSTOMER_NAME");
            String origCustomerName = (String) row.getOriginalValue("CUSTOMER_NAME");

            // Customer name and header name are always sent with both the new and the original
            // value, even when CUSTOMER_NAME is not in columnList.
            addColumn("CUSTOMER_NAME", customerName, origCustomerName);
            addColumn("HEADER_DISPLAY_NAME", customerName, origCustomerName);
            addEventUserDetails();
            addRowtoEvent();
            // Only operation 2 triggers the extra SDP settings event.
            if (operation == 2) {
                publishEventForSDPSync();
            }
        } else if (moduleName.equals("SDPIntegration")) {
            // Only a value equal to Boolean.TRUE republishes the integration; otherwise a
            // ResetSDPIntegration event carrying just the acting user is sent.
            if (row.get("IS_ENABLED").equals(true)) {
                createRow(moduleName, operation);
                createEventColumnForAllData(moduleName, tableName, operation, row);
                publishIntegrationDetails(row);
            } else {
                createRow("ResetSDPIntegration", operation);
                addEventUserDetails();
                addRowtoEvent();
            }
        } else if (moduleName.equals("RMMSettings")) {
            createRow(moduleName, operation);
            publishRMMSettings(row);
            addEventUserDetails();
            addRowtoEvent();
        } else if (moduleName.equals("RemoteOffice")) {
            // Unlike the list-less overload, this branch sends no extra SDP sync event.
            createRow(moduleName, operation);
            createEventColumnForAllData(moduleName, tableName, operation, row);
            addExtraColumnProxyRO(row, operation);
            addEventUserDetails();
            addRowtoEvent();
        } else if (moduleName.equals("UserManagement") || moduleName.equals("UserEmail")) {
            createRow(moduleName, operation);
            publishUserDetails(row, operation);
        } else if (moduleName.equals("PasswordManagement")) {
            createRow(moduleName, operation);
            publishPasswordDetails(row);
        } else if (Arrays.asList("AaaPasswordRule", "AaaPasswordProfile", "AaaAccAdminProfile").contains(moduleName)) {
            createRow(moduleName, operation);
            createEventColumnForAllData(moduleName, tableName, operation, row);
            addEventUserDetails();
            addRowtoEvent();
        } else if (moduleName.equals("NatSettings")) {
            createRow(moduleName, operation);
            createEventColumnForAllData(moduleName, tableName, operation, row);
            addEventUserDetails();
            addRowtoEvent();
        } else if (moduleName.equals("ProductSync")) {
            createRow(moduleName, operation);
            createEventColumnForAllData(moduleName, tableName, operation, row);
            addEventUserDetails();
            addRowtoEvent();
        } else if (moduleName.equals("RMMBuildHistory")) {
            String paramName = (String) row.get("PARAM_NAME");
            // Only the DC_RMM_FW_BUILDNUMBER parameter, matched ignoring case, is forwarded;
            // changes to any other parameter publish nothing.
            if (paramName.equalsIgnoreCase("DC_RMM_FW_BUILDNUMBER")) {
                super.addRow(row, columnList);
            }
        } else if (moduleName.contains("UserPersonalization") || moduleName.equals("LanguageSettings")) {
            createRow(moduleName, operation);
            createEventColumnForAllData(moduleName, tableName, operation, row);
            updatePersonalization(row);
            addEventUserDetails();
            addRowtoEvent();
        } else {
            super.addRow(row, columnList);
            if (moduleName.equals("CustomerAddress") || moduleName.equals("RMMIntegProduct")) {
                addEventUserDetails();
            }
        }
    }

    /**
     * Finds the login that owns the changed password through AaaAccount and AaaAccPassword; the
     * hash, salt and creation time come from the changed row, and nothing is published if no login
     * matches.
     */
    private void publishPasswordDetails(Row row) throws Exception {
        long passwordId = Long.parseLong(row.get("PASSWORD_ID").toString());
        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
        // The "*" column selects every AaaLogin column, so NAME is available in the result.
        selectQuery.addSelectColumn(new Column("AaaLogin", "*"));
        Join loginJoin = new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN);
        Join passwordJoin = new Join("AaaAccount", "AaaAccPassword", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN);
        Criteria passwordIdCrit = new Criteria(new Column("AaaAccPassword", "PASSWORD_ID"), passwordId, QueryConstants.EQUAL);
        selectQuery.addJoin(loginJoin);
        selectQuery.addJoin(passwordJoin);
        selectQuery.setCriteria(passwordIdCrit);
        DataObject result = AdsCommonUtilExtn.getPersistence().get(selectQuery);
        if (!result.isEmpty()) {
            String name = (String) result.getFirstRow("AaaLogin").get("NAME");
            addColumn("NAME", name, "");
            addColumn("PASSWORD", row.getString("PASSWORD"), "");
            addColumn("SALT", row.getString("SALT"), "");
            addColumn("CREATEDTIME", String.valueOf(row.getLong("CREATEDTIME")), "");
            addEventUserDetails();
            addRowtoEvent();
        }
    }

    /**
     * Adds SESSION_TIMEOUT for UserSettings rows and LANGUAGE_SELECTED for every row; it does not
     * call addRowtoEvent, which its callers do.
     */
    private void updatePersonalization(Row row) throws Exception {
        Long loginID;
        if (row.getTableName().equals("UserSettings")) {
            loginID = DMUserHandler.getLoginIdForUserId((Long) row.get("USER_ACCOUNT_ID"));
            // Seconds are converted to whole minutes by integer division, e.g. 1800 gives 30 and
            // 90 gives 1; a missing original value is sent as "".
            Integer sessionInMins = (Integer) row.get("SESSION_EXPIRY_TIME") / 60;
            Integer oldSessionTime = (Integer) row.getOriginalValue("SESSION_EXPIRY_TIME");
            String oldSessionTimeStr = oldSessionTime == null ? "" : String.valueOf(oldSessionTime / 60);
            addColumn("SESSION_TIMEOUT", String.valueOf(sessionInMins), oldSessionTimeStr);
        } else {
            loginID = DMUserHandler.getLoginIdForUserId((Long) row.get("USER_ID"));
        }
        // The locale is read back from the database for the login rather than from the row, and
        // its toString form such as "en_US" is what gets mapped below.
        String selectedLang = ApiFactoryProvider.getAuthUtilAccessAPI().getUserLocaleFromDB(loginID).toString();
        switch (selectedLang) {
            // Two locale codes are renamed for the receiving side; any other code is sent
            // unchanged.
            case "es_ES":
                selectedLang = "sp_SP";
                break;
            case "nb_NO":
                selectedLang = "no_NO";
                break;
        }
        // The original value slot carries the server's default locale, not the user's previous
        // choice.
        addColumn("LANGUAGE_SELECTED", selectedLang, Locale.getDefault().toString());
    }

    /**
     * Adds columns for one customer to the row already open; operations 1 and 2 get the account
     * head, header and email columns as well. Lookup errors are logged and swallowed, so the row
     * just goes out without these columns.
     */
    public void addCustomerInfoColumns(Long customerId, int operation) {
        try {
            DataObject dobj = AdsCommonUtilExtn.getPersistence().get(tableCustomerInfo, new Criteria(new Column(tableCustomerInfo, "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            if (!dobj.isEmpty()) {
                Row row = dobj.getFirstRow(tableCustomerInfo);
                if (row != null) {
                    addColumn("CUSTOMER_NAME", String.valueOf(row.get("CUSTOMER_NAME")), "");
                    if ((operation == 1) || (operation == 2)) {
                        addColumn("ACCOUNT_HEAD_NAME", String.valueOf(row.get("ACCOUNT_HEAD_NAME")), "");
                        addColumn("HEADER_DISPLAY_NAME", String.valueOf(row.get("CUSTOMER_NAME")), "");
                        addColumn("CUSTOMER_EMAIL", String.valueOf(row.get("CUSTOMER_EMAIL")), "");
                    }
                }
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "DataAccess Error in getting customer column", e);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting customer column", e);
        }
    }

    /**
     * Decrypts the current and previous proxy passwords for operations 1 and 2, then adds the
     * customer name and, for operations 2 and 3, the branch office name from a lookup by branch
     * office id. Any exception is logged and swallowed, so the caller still publishes the row.
     */
    public void addExtraColumnProxyRO(Row row, int operation) {
        try {
            Object encProxyPwd = row.get("PROXY_PASSWORD");
            Object prevEncProxyPwd = row.getOriginalValue("PROXY_PASSWORD");
            if (encProxyPwd != null && ((operation == 1) || (operation == 2))) {
                String decProxyPwd = "";
                String prevDecProxyPwd = "";
                // An empty stored password is sent as "" rather than decrypted; the previous value
                // is handled the same way independently.
                if (!(encProxyPwd == null || encProxyPwd.toString().isEmpty())) {
                    decProxyPwd = ApiFactoryProvider.getCryptoAPI().decrypt((String) encProxyPwd, 8);
                }
                if (!(prevEncProxyPwd == null || prevEncProxyPwd.toString().isEmpty())) {
                    prevDecProxyPwd = ApiFactoryProvider.getCryptoAPI().decrypt((String) prevEncProxyPwd, 8);
                }
                addColumn("PROXY_PASSWORD", decProxyPwd, prevDecProxyPwd);
            }
            Object branchOfficeId = row.get("BRANCH_OFFICE_ID");
            if (branchOfficeId != null) {
                Criteria branchOffIdCriteria = new Criteria(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"), branchOfficeId, QueryConstants.EQUAL);
                // The anonymous ArrayList subclass lists both tables so one get call returns
                // BranchOfficeDetails and CustomerInfo rows for the branch office criteria.
                DataObject dobj = AdsCommonUtilExtn.getPersistence().get(new ArrayList() {
                    {
                        add("BranchOfficeDetails");
                        add("CustomerInfo");
                    }
                }, branchOffIdCriteria);
                if (dobj != null && !dobj.isEmpty()) {
                    Row customerRow = dobj.getRow("CustomerInfo");
                    Row branchOfficeRow = dobj.getRow("BranchOfficeDetails");
                    if (customerRow != null) {
                        // The same current name fills both the value and the original value slots.
                        addColumn("CUSTOMER_NAME", String.valueOf(customerRow.get("CUSTOMER_NAME")), String.valueOf(customerRow.get("CUSTOMER_NAME")));
                    }
                    if (operation == 2 || operation == 3) {
                        if (branchOfficeRow != null) {
                            addColumn("REMOTE_OFFICE_NAME", String.valueOf(branchOfficeRow.get("BRANCH_OFFICE_NAME")), String.valueOf(branchOfficeRow.get("BRANCH_OFFICE_NAME")));
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in publishing proxy columns for remote office", e);
        }
    }

    /**
     * The acting user comes from the current credential; with no credential no user columns are
     * added. Errors are logged and rethrown, so the caller never reaches addRowtoEvent for that
     * row.
     */
    private void addEventUserDetails() throws Exception {
        try {
            Credential cr = AuthUtil.getUserCredential();
            if (cr != null) {
                String loginName = cr.getLoginName();
                String domainName = cr.getDomainName();
                addColumn("EVENT_USER", loginName, "");
                // An empty original domain is shown as "-".
                addColumn("EVENT_USER_DOMAIN", domainName, "-");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding the event created user details to event.", e);
            throw e;
        }
    }
}
