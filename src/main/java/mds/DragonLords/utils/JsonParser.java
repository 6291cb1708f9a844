/*
 * string() reads the body whole and consumes it, so it can be read only once. A missing "message"
 * field or a body that is not JSON returns the exception's own message instead.
 */
package mds.dragonlords.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.ResponseBody;

public class JsonParser {

    /**
     * The "message" of the server's JSON error body, or the reason it could not be read.
     */
    public static String getErrorMessage(ResponseBody errorBody) {
        try {
            return new JSONObject(errorBody.string()).getString("message");
        } catch (IOException | JSONException e) {
            return e.getMessage();
        }
    }
}
