/* Stand-in for the management framework's user handler: looks logins up in the persistence store. */
package com.me.devicemanagement.framework.server.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.me.rmm.ads.util.AdsCommonUtilExtn;

public class DMUserHandler {

    /** The LOGIN_ID of the AaaLogin row with this USER_ID, or null when there is none. */
    public static Long getLoginIdForUserId(Long userId) throws DataAccessException {
        Row login = AdsCommonUtilExtn.getPersistence().get("AaaLogin", new Criteria(new Column("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL)).getRow("AaaLogin");
        return login == null ? null : login.getLong("LOGIN_ID");
    }
}
