/*
 * Parses a JSON array text into a list by handing each element, in order, to the item parser;
 * "[{…},{…}]" gives two items.
 */
package es.zaltaren.sdk.communication.fetch.json;

import es.zaltaren.sdk.communication.net.json.ResponseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads a JSON array, each element with the given parser.
 */
public class JsonListParser<T> implements ResponseParser<List<T>> {

    private final ResponseParser<? extends T> itemParser;

    public JsonListParser(ResponseParser<? extends T> itemParser) {
        this.itemParser = itemParser;
    }

    @Override
    public List<T> parse(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        List<T> items = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // Each element is turned back into JSON text because the item parser takes a string;
            // one failing element makes the whole parse throw.
            items.add(itemParser.parse(array.get(i).toString()));
        }
        return items;
    }
}
