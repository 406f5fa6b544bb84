package app.lorvetra.melker.models;

import com.google.gson.JsonElement;

/**
 * The envelope of every backend answer: status 1 is success, and response holds any JSON.
 */
public class ResponseModel {
    private int status;
    private JsonElement response;

    public int getStatus() {
        return status;
    }

    public JsonElement getResponse() {
        return response;
    }
}
