package uk.co.daldazo.myvw.rest.parser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import uk.co.daldazo.myvw.util.Utils;

/**
 * Base of the JSON response parsers. Parsers are created by reflection, so subclasses keep
 * the implicit no-arg constructor.
 *
 * @param <T> - the parsed value.
 */
public abstract class JsonParser<T> implements IBaseParser<T> {

    @Override
    public abstract T parse(String response);

    /**
     * Whether the response is a JSON object or a JSON array.
     */
    @Override
    public boolean isParsable(String response) {
        if (Utils.isNullOrEmpty(response)) {
            return false;
        }
        try {
            Object value = new JSONTokener(response.trim()).nextValue();
            return value instanceof JSONObject || value instanceof JSONArray;
        } catch (JSONException e) {
            return false;
        }
    }
}
