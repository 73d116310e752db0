/*
 * Runs the sync publisher end to end. Each test feeds stored rows and changes through
 * SyncHostExample.publish, which signs in user u of domain d. The resulting event is rendered by
 * show, one line per row, and compared as a string. The expected strings therefore fix module
 * names, operations, column order, values and originals, and show which rows carry the event user
 * columns. Every publish clears the shared Persistence first, so tests do not see each other's
 * rows.
 */
package com.me.rmm.dc.dbsync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.rmm.example.SyncHostExample;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Drives the publisher through the example sync host and compares the event, a line a row. */
class DcPublisherImplTest {

    /**
     * Read through show's NAME=VALUE/ORIGINAL form: EVENT_USER is u with an empty original, and
     * EVENT_USER_DOMAIN is d with original -.
     */
    private static final String USER = " EVENT_USER=u/ EVENT_USER_DOMAIN=d/-";

    /**
     * A stored settings row whose SETTING_VALUE is itself JSON text; tests that store it expect
     * its ticketType, AutoSync and futureSync as columns.
     */
    private static final String SDP_SETTINGS = "RMMSettings:[{SETTING_NAME:OPM_SDP_SETTINGS, SETTING_VALUE:'{ticketType:Incident, AutoSync:true, futureSync:false}'}]";

    // Login 1 is an Operator mapped to customers A and B, login 2 an Administrator mapped to A,
    // login 3 an Operator mapped to none.
    private static final String USERS = "AaaLogin:[{LOGIN_ID:1, USER_ID:11, NAME:op, DOMAINNAME:local}, {LOGIN_ID:2, USER_ID:12, NAME:root, DOMAINNAME:local}, {LOGIN_ID:3, USER_ID:13, NAME:new, DOMAINNAME:local}],"
            + "AaaLoginExtn:[{LOGIN_ID:1}, {LOGIN_ID:2}, {LOGIN_ID:3}], AaaUser:[{USER_ID:11}, {USER_ID:12}, {USER_ID:13}],"
            + "AaaUserContactInfo:[{USER_ID:11, CONTACTINFO_ID:21}, {USER_ID:12, CONTACTINFO_ID:22}, {USER_ID:13, CONTACTINFO_ID:23}],"
            + "AaaContactInfo:[{CONTACTINFO_ID:21, EMAILID:'op@x', LANDLINE:555}, {CONTACTINFO_ID:22, EMAILID:'root@x', LANDLINE:556}, {CONTACTINFO_ID:23, EMAILID:'new@x', LANDLINE:557}],"
            + "UsersRoleMapping:[{LOGIN_ID:1, UM_ROLE_ID:31}, {LOGIN_ID:2, UM_ROLE_ID:32}, {LOGIN_ID:3, UM_ROLE_ID:31}],"
            + "UMRole:[{UM_ROLE_ID:31, UM_ROLE_NAME:Operator}, {UM_ROLE_ID:32, UM_ROLE_NAME:Administrator}],"
            + "RmmRole:[{UM_ROLE_ID:31, RMM_ROLE_ID:41, OPM_ROLE_NAME:Technician}, {UM_ROLE_ID:32, RMM_ROLE_ID:42, OPM_ROLE_NAME:SuperAdmin}],"
            + "LoginUserCustomerMapping:[{DC_USER_ID:11, CUSTOMER_ID:1}, {DC_USER_ID:11, CUSTOMER_ID:2}, {DC_USER_ID:12, CUSTOMER_ID:1}],"
            + "CustomerInfo:[{CUSTOMER_ID:1, CUSTOMER_NAME:A}, {CUSTOMER_ID:2, CUSTOMER_NAME:B}],"
            + "LanguageSettings:[{USER_ID:11, LANGUAGE_CODE:es, COUNTRY_CODE:ES}]";

    /**
     * Runs once before all tests, so the property is already set when the first publish runs.
     */
    @BeforeAll
    static void setCryptoKey() {
        System.setProperty("rmm.crypto.key", "example-key-1234");
    }

    private static String publish(String stored, String changes) throws Exception {
        // Always signs in u/d. stored and changes are placed inside a JSON object and array, so an
        // empty string gives no stored rows or no changes.
        return show(SyncHostExample.publish(new JSONObject("{user:{loginName:u, domainName:d}, stored:{" + stored + "}, changes:[" + changes + "]}")));
    }

    private static String show(JSONArray event) {
        StringBuilder text = new StringBuilder();
        for (Object item : event) {
            JSONObject row = (JSONObject) item;
            // Rows after the first start on a new line, so a one-row event has no line break. Each
            // line opens with module and operation, e.g. "CustomerManagement 1:". getString throws
            // if a row lacks MODULE.
            text.append(text.length() > 0 ? "\n" : "").append(row.getString("MODULE")).append(' ').append(row.getInt("OPERATION")).append(':');
            for (Object column : row.getJSONArray("COLUMNS")) {
                JSONObject c = (JSONObject) column;
                // optString shows a missing or null value or original as an empty string, which is
                // why many columns end in a bare slash.
                text.append(' ').append(c.getString("NAME")).append('=').append(c.optString("VALUE")).append('/').append(c.optString("ORIGINAL_VALUE"));
            }
        }
        return text.toString();
    }

    @Test
    void customerRowPublishesSyncedColumnsAndUpdatePublishesChangesAndSdpSettings() throws Exception {
        // Expected: the insert publishes its synced columns in sorted order without NOTES and adds
        // HEADER_DISPLAY_NAME from CUSTOMER_NAME. The update lists CUSTOMER_EMAIL and NOTES, yet
        // expects CUSTOMER_EMAIL plus CUSTOMER_NAME and HEADER_DISPLAY_NAME with their originals.
        // A settings row built from the stored SDP settings follows.
        assertEquals("CustomerManagement 1: ACCOUNT_HEAD_NAME=Ann/ CUSTOMER_ID=1/ CUSTOMER_NAME=Acme/ HEADER_DISPLAY_NAME=Acme/--" + USER
                        + "\nCustomerManagement 2: CUSTOMER_EMAIL=a@x/o@x CUSTOMER_NAME=Acme2/Acme HEADER_DISPLAY_NAME=Acme2/Acme" + USER
                        + "\nRMMSettings 1: KEY=OPM_SDP_SETTINGS/ ticketType=Incident/ AutoSync=true/ futureSync=false/" + USER,
                publish(SDP_SETTINGS, "{table:CustomerInfo, operation:1, values:{CUSTOMER_ID:1, CUSTOMER_NAME:Acme, ACCOUNT_HEAD_NAME:Ann, NOTES:n}},"
                        + "{table:CustomerInfo, operation:2, changedColumns:[CUSTOMER_EMAIL, NOTES], values:{CUSTOMER_ID:1, CUSTOMER_NAME:Acme2, CUSTOMER_EMAIL:'a@x', NOTES:m},"
                        + " original:{CUSTOMER_NAME:Acme, CUSTOMER_EMAIL:'o@x', NOTES:n}}"));
    }

    @Test
    void remoteOfficeDecryptsProxyPasswordAndNamesOfficeAndCustomer() throws Exception {
        // Expects PROXY_PASSWORD in decrypted form for both value and original. CUSTOMER_NAME and
        // REMOTE_OFFICE_NAME are looked up through the stored branch office and customer. A
        // settings row follows with the text null for each SDP field, since none are stored, and
        // then the delete with its own values.
        assertEquals("RemoteOffice 2: BRANCH_OFFICE_ID=10/ PROXY_USER=p/ PROXY_PASSWORD=proxy-secret/old-secret CUSTOMER_NAME=Acme/Acme REMOTE_OFFICE_NAME=Pune/Pune" + USER
                        + "\nRMMSettings 1: KEY=OPM_SDP_SETTINGS/ ticketType=null/ AutoSync=null/ futureSync=null/" + USER
                        + "\nRemoteOfficeDelete 3: BRANCH_OFFICE_ID=10/ BRANCH_OFFICE_NAME=Pune/" + USER,
                publish("CustomerInfo:[{CUSTOMER_ID:1, CUSTOMER_NAME:Acme}], BranchOfficeDetails:[{BRANCH_OFFICE_ID:10, BRANCH_OFFICE_NAME:Pune, CUSTOMER_ID:1}]",
                        "{table:BranchOfficeDetails, operation:2, values:{BRANCH_OFFICE_ID:10, PROXY_USER:p, PROXY_PASSWORD:'yF4hx8RFv1YAMFNDig9wAe=='}, original:{PROXY_PASSWORD:'PKEDmDJCpzURrUorYUfnnw=='}},"
                        + "{table:RemoteOfficeDelete, operation:3, values:{BRANCH_OFFICE_ID:10, BRANCH_OFFICE_NAME:Pune}}"));
    }

    @Test
    void userPublishesLoginContactRoleAndCustomers() throws Exception {
        // Login 1 as the tests expect it: its login, contact info 21, the Operator role published
        // as Technician, and customers A and B joined by a comma.
        String details = ": NAME=op/ DOMAINNAME=local/ EMAILID=op@x/ LANDLINE=555/ UM_ROLE_NAME=Technician/ CUSTOMERS=A,B/" + USER;
        // The login change and the contact info change both resolve to login 1 and give the same
        // details under different modules; the delete carries only NAME.
        assertEquals("UserManagement 2" + details + "\nUserEmail 2" + details + "\nDeleteUser 3: NAME=op/" + USER,
                publish(USERS, "{table:AaaLogin, operation:2, changedColumns:[NAME], values:{LOGIN_ID:1, NAME:op}},"
                        + "{table:AaaContactInfo, operation:2, changedColumns:[EMAILID], values:{CONTACTINFO_ID:21, EMAILID:'op@x'}},"
                        + "{table:DeleteUser, operation:3, values:{LOGIN_ID:1, NAME:op}}"));
    }

    /**
     * Four changes give two lines: logins 2 and 3 publish, while LOGIN_ID 99 and CONTACTINFO_ID 99
     * have no stored rows.
     */
    @Test
    void userEdgeCases() throws Exception {
        // The administrator and the user without customers publish -1; an unknown login and a
        // contact info without login publish nothing.
        assertEquals("UserManagement 2: NAME=root/ DOMAINNAME=local/ EMAILID=root@x/ LANDLINE=556/ UM_ROLE_NAME=SuperAdmin/ CUSTOMERS=-1/" + USER
                        + "\nUserManagement 2: NAME=new/ DOMAINNAME=local/ EMAILID=new@x/ LANDLINE=557/ UM_ROLE_NAME=Technician/ CUSTOMERS=-1/" + USER,
                publish(USERS, "{table:AaaLogin, operation:2, changedColumns:[NAME], values:{LOGIN_ID:2}},"
                        + "{table:AaaLogin, operation:2, changedColumns:[NAME], values:{LOGIN_ID:3}},"
                        + "{table:AaaLogin, operation:2, changedColumns:[NAME], values:{LOGIN_ID:99}},"
                        + "{table:AaaContactInfo, operation:2, changedColumns:[EMAILID], values:{CONTACTINFO_ID:99}}"));
    }

    @Test
    void passwordChangePublishesOwningLoginAndStoredPassword() throws Exception {
        // Password 61 leads through account 51 to login 1, so NAME=op is expected ahead of the
        // password columns taken from the change.
        assertEquals("PasswordManagement 2: NAME=op/ PASSWORD=h/ SALT=s/ CREATEDTIME=1700/" + USER,
                publish(USERS + ", AaaAccount:[{ACCOUNT_ID:51, LOGIN_ID:1}], AaaAccPassword:[{ACCOUNT_ID:51, PASSWORD_ID:61}]",
                        "{table:AaaAccPassword, operation:2, values:{PASSWORD_ID:61, PASSWORD:h, SALT:s, CREATEDTIME:1700}}"));
    }

    @Test
    void passwordPoliciesPublishEverySyncedColumn() throws Exception {
        // The insert offers every column and gets them in sorted order; the update lists only
        // ALLOWED_BAD_LOGIN, yet ACCOUNTPROFILE_ID is expected too.
        assertEquals("AaaPasswordRule 1: MIN_LENGTH=8/ PASSWORDRULE_ID=1/" + USER + "\nAaaAccAdminProfile 2: ACCOUNTPROFILE_ID=5/ ALLOWED_BAD_LOGIN=3/5" + USER,
                publish("", "{table:AaaPasswordRule, operation:1, values:{PASSWORDRULE_ID:1, MIN_LENGTH:8}},"
                        + "{table:AaaAccAdminProfile, operation:2, changedColumns:[ALLOWED_BAD_LOGIN], values:{ACCOUNTPROFILE_ID:5, ALLOWED_BAD_LOGIN:3}, original:{ALLOWED_BAD_LOGIN:5}}"));
    }

    @Test
    void natSettingsPublishSyncedColumns() throws Exception {
        // NAT_ADDRESS is expected although only NAT_PORT is listed as changed.
        assertEquals("NatSettings 2: NAT_ADDRESS=nat.test/ NAT_PORT=8443/8080" + USER,
                publish("", "{table:NatSettings, operation:2, changedColumns:[NAT_PORT], values:{NAT_ADDRESS:'nat.test', NAT_PORT:8443}, original:{NAT_PORT:8080}}"));
    }

    @Test
    void personalizationPublishesSessionMinutesAndRenamedLanguage() throws Exception {
        // The expected original is the JVM's default locale, so this expectation follows the
        // machine running the test; the value es is expected as sp_SP.
        String language = " LANGUAGE_SELECTED=sp_SP/" + Locale.getDefault();
        // SESSION_EXPIRY_TIME 1800 with original 900 is expected to add SESSION_TIMEOUT 30/15,
        // i.e. 1800/60 and 900/60. The language change of user 11 is expected to carry the same
        // LANGUAGE_SELECTED.
        assertEquals("UserPersonalization 2: SESSION_EXPIRY_TIME=1800/900 USER_ACCOUNT_ID=11/ SESSION_TIMEOUT=30/15" + language + USER
                        + "\nLanguageSettings 2: COUNTRY_CODE=ES/ LANGUAGE_CODE=es/ USER_ID=11/" + language + USER,
                publish(USERS, "{table:UserSettings, operation:2, changedColumns:[SESSION_EXPIRY_TIME], values:{USER_ACCOUNT_ID:11, SESSION_EXPIRY_TIME:1800}, original:{SESSION_EXPIRY_TIME:900}},"
                        + "{table:LanguageSettings, operation:2, changedColumns:[LANGUAGE_CODE], values:{USER_ID:11, LANGUAGE_CODE:es, COUNTRY_CODE:ES}}"));
    }

    @Test
    void sdpIntegrationPublishesDecodedKeyOrResetWhenDisabled() throws Exception {
        // The insert expects AUTH_KEY as the decoded text of AUTHENDICATION_KEY, plus the stored
        // SDP settings. Turning IS_ENABLED off is expected to give a ResetSDPIntegration row with
        // only the event user columns.
        assertEquals("SDPIntegration 1: IS_ENABLED=true/ SERVER_URL=s.test/ AUTH_KEY=sdp-api-key/ ticketType=Incident/ AutoSync=true/ futureSync=false/" + USER
                        + "\nResetSDPIntegration 2:" + USER,
                publish(SDP_SETTINGS, "{table:SDPIntegration, operation:1, values:{SERVER_URL:'s.test', IS_ENABLED:true, AUTHENDICATION_KEY:'c2RwLWFwaS1rZXk='}},"
                        + "{table:SDPIntegration, operation:2, changedColumns:[IS_ENABLED], values:{IS_ENABLED:false}}"));
    }

    @Test
    void rmmSettingsPublishKeyAndParsedSdpSettings() throws Exception {
        // With no stored settings, the SDP fields come from the changed SETTING_VALUE itself; a
        // row under any other name publishes only KEY.
        assertEquals("RMMSettings 2: KEY=OPM_SDP_SETTINGS/ ticketType=Problem/ AutoSync=false/ futureSync=true/" + USER + "\nRMMSettings 1: KEY=OTHER/" + USER,
                publish("", "{table:RMMSettings, operation:2, changedColumns:[SETTING_VALUE], values:{SETTING_NAME:OPM_SDP_SETTINGS, SETTING_VALUE:'{ticketType:Problem, AutoSync:false, futureSync:true}'}},"
                        + "{table:RMMSettings, operation:1, values:{SETTING_NAME:OTHER, SETTING_VALUE:x}}"));
    }

    @Test
    void productSyncAndOnlyTheBuildNumberOfBuildHistory() throws Exception {
        // Only the build history row named DC_RMM_FW_BUILDNUMBER is expected, and without event
        // user columns; the row named OTHER produces nothing.
        assertEquals("ProductSync 2: PRODUCT_NAME=p/ PRODUCT_VERSION=2/1" + USER + "\nRMMBuildHistory 2: PARAM_VALUE=1100/1000",
                publish("", "{table:ProductSync, operation:2, changedColumns:[PRODUCT_VERSION], values:{PRODUCT_NAME:p, PRODUCT_VERSION:2}, original:{PRODUCT_VERSION:1}},"
                        + "{table:RMMBuildHistory, operation:2, changedColumns:[PARAM_VALUE], values:{PARAM_NAME:DC_RMM_FW_BUILDNUMBER, PARAM_VALUE:'1100'}, original:{PARAM_VALUE:'1000'}},"
                        + "{table:RMMBuildHistory, operation:2, changedColumns:[PARAM_VALUE], values:{PARAM_NAME:OTHER, PARAM_VALUE:x}}"));
    }

    @Test
    void parentModulesGetEventUserColumns() throws Exception {
        // Both rows are expected with event user columns; PRODUCT_NAME is not expected because
        // only IS_ENABLED is listed.
        assertEquals("CustomerAddress 1: ADDRESS=Main St/ CUSTOMER_ID=1/" + USER + "\nRMMIntegProduct 2: IS_ENABLED=true/false" + USER,
                publish("", "{table:CustomerAddress, operation:1, values:{CUSTOMER_ID:1, ADDRESS:'Main St'}},"
                        + "{table:RMMIntegProduct, operation:2, changedColumns:[IS_ENABLED], values:{PRODUCT_NAME:q, IS_ENABLED:true}, original:{IS_ENABLED:false}}"));
    }

    @Test
    void customerInfoColumnsDependOnOperation() throws Exception {
        // A publish with no changes only loads the customer into the shared Persistence for the
        // direct calls below.
        publish("CustomerInfo:[{CUSTOMER_ID:1, CUSTOMER_NAME:Acme, ACCOUNT_HEAD_NAME:Ann, CUSTOMER_EMAIL:'a@x'}]", "");
        DcPublisherImpl publisher = new DcPublisherImpl();
        // Each pass builds a row in the required order: createRow, then the columns, then
        // addRowtoEvent.
        for (int operation : new int[]{1, 3}) {
            publisher.createRow("CustomerManagement", operation);
            publisher.addCustomerInfoColumns(1L, operation);
            publisher.addRowtoEvent();
        }
        // The insert expects four customer columns and the delete only CUSTOMER_NAME; neither
        // carries event user columns, since addRow is not used.
        assertEquals("CustomerManagement 1: CUSTOMER_NAME=Acme/ ACCOUNT_HEAD_NAME=Ann/ HEADER_DISPLAY_NAME=Acme/ CUSTOMER_EMAIL=a@x/\nCustomerManagement 3: CUSTOMER_NAME=Acme/",
                show(publisher.getEvent()));
    }

    @Test
    void noSignedInUserPublishesRowWithoutEventUser() throws Exception {
        // No user in the input leaves a null credential, and the row is expected without event
        // user columns.
        assertEquals("NatSettings 1: NAT_PORT=8443/", show(SyncHostExample.publish(
                new JSONObject("{changes:[{table:NatSettings, operation:1, values:{NAT_PORT:8443}}]}"))));
    }
}
