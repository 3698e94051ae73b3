/*
 * Parses one category, or a list, into PoiCategory values. Parser passes a new PoiCategory.Builder
 * through BuildingInfoJson.resource, wraps the name in a single-value I18nString and builds both
 * icon URLs from their text. ListParser runs a new Parser through JsonListParser.
 */
package es.zaltaren.sdk.communication.fetch.parsers.model;

import es.zaltaren.sdk.communication.fetch.json.JsonListParser;
import es.zaltaren.sdk.communication.fetch.json.building.BuildingInfoJson;
import es.zaltaren.sdk.communication.net.json.JsonUtils;
import es.zaltaren.sdk.communication.net.json.ResponseParser;
import es.zaltaren.sdk.model.I18nString;
import es.zaltaren.sdk.model.URL;
import es.zaltaren.sdk.model.cartography.PoiCategory;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category: {"id", "name", "icon_selected", "icon_unselected"}, the icons as absolute URLs.
 */
public final class PoiCategoryJson {

    private PoiCategoryJson() {
    }

    public static final class Parser implements ResponseParser<PoiCategory> {
        @Override
        public PoiCategory parse(String response) throws JSONException {
            JSONObject json = new JSONObject(response);
            return BuildingInfoJson.resource(new PoiCategory.Builder(), json)
                    .name(new I18nString.Builder(JsonUtils.optString(json, "name", "")).build())
                    .selectedIconUrl(new URL(JsonUtils.optString(json, "icon_selected", "")))
                    .unselectedIconUrl(new URL(JsonUtils.optString(json, "icon_unselected", "")))
                    .build();
        }
    }

    public static final class ListParser implements ResponseParser<List<PoiCategory>> {
        @Override
        public List<PoiCategory> parse(String response) throws JSONException {
            return new JsonListParser<PoiCategory>(new Parser()).parse(response);
        }
    }
}
