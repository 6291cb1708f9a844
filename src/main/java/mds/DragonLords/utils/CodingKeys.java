/*
 * Each constant carries the SharedPreferences key under which HomeViewModel stores the session
 * cookie's name or value.
 */
package mds.dragonlords.utils;

/**
 * Keys of the values kept in Preferences.
 */
public enum CodingKeys {
    CookieName_KEY("cookie_name"),
    CookieValue_KEY("cookie_value");

    private final String key;

    CodingKeys(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
