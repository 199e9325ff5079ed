package io.taplist.app;

/**
 * Helpers for reading what the web app leaves behind.
 */
public class Utils {

    private static final String ACCESS_CODE_COOKIE = "taplist_access_code";

    /**
     * Reads the access code from a cookie string such as "a=1; taplist_access_code=XYZ".
     *
     * @param cookie CookieManager's cookie string, or null when there is none.
     * @return the access code, or null when the cookie is not there.
     */
    public static String getTaplistAccessCode(String cookie) {
        if (cookie == null) {
            return null;
        }
        for (String pair : cookie.split(";")) {
            String[] nameValue = pair.trim().split("=", 2);
            if (nameValue.length == 2 && nameValue[0].equals(ACCESS_CODE_COOKIE)) {
                return nameValue[1];
            }
        }
        return null;
    }
}
