package request;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/** Reads the answer as one JSON object (UTF-8). */
public class JsonResponseParser implements ResponseParser<JSONObject> {
    @Override
    public JSONObject parse(byte[] body) throws Exception {
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }
}
