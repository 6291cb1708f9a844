package mds.DragonLords.nowe;

public class Main {

    /**
     * The buy page on the game's host.
     */
    public static String makeBuyUrl(String lastHost) {
        return "https://" + lastHost + "/buy.php";
    }
}
