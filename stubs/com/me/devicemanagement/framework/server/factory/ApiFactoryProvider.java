/*
 * Stand-in for the management framework's API factory: the user locale from the persistence store,
 * and AES decryption of Base64 text with the key in the system property rmm.crypto.key.
 */
package com.me.devicemanagement.framework.server.factory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.rmm.ads.util.AdsCommonUtilExtn;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ApiFactoryProvider {

    public static AuthUtilAccessAPI getAuthUtilAccessAPI() {
        return new AuthUtilAccessAPI();
    }

    public static CryptoAPI getCryptoAPI() {
        return new CryptoAPI();
    }

    public static class AuthUtilAccessAPI {

        /** The language and country stored in LanguageSettings for the login's user; the default locale when none is stored. */
        public Locale getUserLocaleFromDB(Long loginId) throws DataAccessException {
            Persistence persistence = AdsCommonUtilExtn.getPersistence();
            Row login = persistence.get("AaaLogin", new Criteria(new Column("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL)).getRow("AaaLogin");
            Row language = login == null ? null : persistence.get("LanguageSettings",
                    new Criteria(new Column("LanguageSettings", "USER_ID"), login.get("USER_ID"), QueryConstants.EQUAL)).getRow("LanguageSettings");
            return language == null ? Locale.getDefault() : new Locale(language.getString("LANGUAGE_CODE"), language.getString("COUNTRY_CODE"));
        }
    }

    public static class CryptoAPI {

        /** Decrypts Base64 AES text; the key type is not used by this stand-in. */
        public String decrypt(String encrypted, int keyType) throws Exception {
            String key = System.getProperty("rmm.crypto.key");
            if (key == null) {
                throw new IllegalStateException("System property rmm.crypto.key is not set");
            }
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        }
    }
}
