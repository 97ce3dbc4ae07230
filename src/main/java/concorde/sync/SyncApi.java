/*
 * Fetches a single transaction as a JSON object by sending a getTransaction query to the stored
 * base URL and parsing the response.
 */
package concorde.sync;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

//blocking client of the node's HTTP API
public class SyncApi {
    public String url;

    public SyncApi(String url) {
        this.url = url;
    }

    //null when the node does not know the transaction
    public JSONObject getTransaction(String txid) throws Exception {
        // The txid is URL-encoded, but the base URL is used as given and must not already carry a
        // query.
        URL request = new URL(url+"?requestType=getTransaction&transaction="+URLEncoder.encode(txid, StandardCharsets.UTF_8));
        try (Reader reader = new InputStreamReader(request.openStream(), StandardCharsets.UTF_8)) {
            JSONObject json = (JSONObject)new JSONParser().parse(reader);
            return json.get("errorCode") == null ? json : null;
        }
    }
};
