/*
 * Page names are relative and are appended to ServerUrl, which ends in "/". The session post is
 * built from SID and the two field names, as in "sid=…&pixelsize=1080x1920&viewport=360x640" in
 * the tests.
 */
package mds.dragonlords.utils;

import mds.DragonLords.nowe.Ekran;

public class AppConstant {
    /** The page of the first tab. */
    public static final String HOME_TAB = Ekran.HOME.path;
    /** Where a session is asked for. */
    public static final String SESSION_PATH = "session.php";
    /** Names of the session post's fields; SID starts the post. */
    public static final String SID = "sid=";
    public static final String pixelsize = "pixelsize";
    public static final String viewport = "viewport";
    /** The buy page, to which purchases are posted. */
    public static final String BuyURL = "buy.php";
    /** The query parameter of a buy link that names the coins product. */
    public static final String BuyCoins = "coins";
}
