/*
 * Checks ZaltarenSearchManager.filterCustomFieldsOfPOIs on three hand-built indoor POIs, with no
 * server or Android runtime. It runs one filter matched by value, then two filters combined with
 * AND and with OR. The expected lists keep the input order, so filtering preserves it.
 */
package es.zaltaren.sdk.v1;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.v1.ZaltarenSearchManager.FilterMode;
import es.zaltaren.sdk.v1.ZaltarenSearchManager.KeyValueFilter;
import es.zaltaren.sdk.v1.ZaltarenSearchManager.KeyValueFilter.FilterBy;

public class ZaltarenSearchManagerTest {

    /**
     * Pairs alternating key and value arguments into custom fields, so an odd count would overrun
     * keyValues. The point is fixed because only the fields matter here.
     */
    private static ZaltarenIndoorPOI poi(String id, String... keyValues) {
        Map<String, String> fields = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            fields.put(keyValues[i], keyValues[i + 1]);
        }
        return new ZaltarenIndoorPOI(new Poi.Builder(new Point("1", "2", Coordinate.EMPTY,
                new CartesianCoordinate(0, 0))).identifier(id).customFields(fields).build());
    }

    private final ZaltarenIndoorPOI cafe = poi("1", "type", "food", "open", "yes");
    private final ZaltarenIndoorPOI shop = poi("2", "type", "shop", "open", "yes");
    private final ZaltarenIndoorPOI bar = poi("3", "type", "food");
    private final List<ZaltarenPOI> pois = Arrays.<ZaltarenPOI>asList(cafe, shop, bar);

    @Test
    public void filtersPoisByTheirCustomFields() {
        // 'fo+d' is matched as a pattern, so 'food' matches and 'shop' does not; cafe and bar
        // pass.
        List<KeyValueFilter> food = Arrays.asList(new KeyValueFilter(FilterBy.VALUE, "fo+d"));
        assertEquals(Arrays.<ZaltarenPOI>asList(cafe, bar), ZaltarenSearchManager.filterCustomFieldsOfPOIs(pois, food));

        List<KeyValueFilter> openFood = Arrays.asList(new KeyValueFilter(FilterBy.KEY, "open"),
                new KeyValueFilter(FilterBy.BOTH, "food"));
        // Under AND a POI needs a key 'open' and 'food' as key or value, which leaves only the
        // cafe. Under OR the key alone admits shop, and bar passes by 'food'.
        assertEquals(Arrays.<ZaltarenPOI>asList(cafe),
                ZaltarenSearchManager.filterCustomFieldsOfPOIs(pois, openFood, FilterMode.AND));
        assertEquals(Arrays.<ZaltarenPOI>asList(cafe, shop, bar),
                ZaltarenSearchManager.filterCustomFieldsOfPOIs(pois, openFood, FilterMode.OR));
    }
}
