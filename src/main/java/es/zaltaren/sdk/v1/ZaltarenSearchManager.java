/*
 * Filters points of interest by matching regular expressions against the keys, the values, or
 * both, of each point's custom fields. In OR mode every filter scans the full input and adds any
 * matching point not yet collected. In AND mode each filter scans only the points the previous
 * filter kept, so the result holds only points that match every filter. Membership is checked with
 * contains, which relies on the points' equals.
 */
package es.zaltaren.sdk.v1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * <p>
 * Filters points of interest by their custom fields.
 */
@Deprecated
@SuppressWarnings("unused")
public class ZaltarenSearchManager {

    protected static final FilterMode DEFAULT_MODE = FilterMode.OR;

    public enum FilterMode {
        OR,
        AND
    }

    public static List<ZaltarenPOI> filterCustomFieldsOfPOIs(List<ZaltarenPOI> pois, List<KeyValueFilter> keyValueFilters) {
        return filterCustomFieldsOfPOIs(pois, keyValueFilters, DEFAULT_MODE);
    }

    @SuppressWarnings("unchecked")
    public static <T extends ZaltarenPOI> List<T> filterCustomFieldsOfPOIs(List<T> pois,
                                                                        List<KeyValueFilter> keyValueFilters,
                                                                        FilterMode filterMode) {
        if (pois == null) {
            throw new NullPointerException("pois must not be null");
        }
        if (keyValueFilters == null) {
            throw new NullPointerException("keyValueFilters must not be null");
        }
        if (filterMode == null) {
            throw new NullPointerException("filterMode must not be null");
        }

        // If either list is empty, the input list itself is returned, not a copy.
        if (pois.isEmpty() || keyValueFilters.isEmpty()) {
            return pois;
        } else {

            List<T> filteredPOIs;
            List<T> initialPOISToBeFiltered = new ArrayList<T>(pois);
            List<T> finalPOISToBeFiltered = new ArrayList<T>();

            if (filterMode == FilterMode.AND) {
                // AND starts from every input point so that the first filter scans them all, while
                // OR starts empty and keeps adding.
                finalPOISToBeFiltered.addAll(initialPOISToBeFiltered);
            }

            for (KeyValueFilter keyValueFilter : keyValueFilters) {

                if (filterMode == FilterMode.AND) {

                    // The result of the previous filter is the list to be filtered now.
                    initialPOISToBeFiltered = finalPOISToBeFiltered;

                    // Start from the beginning.
                    finalPOISToBeFiltered = new ArrayList<T>();
                    filteredPOIs = finalPOISToBeFiltered;

                } else { // OR
                    filteredPOIs = finalPOISToBeFiltered;
                }

                for (T poi : initialPOISToBeFiltered) {

                    Map<String, String> customFields = poi.getCustomFields();

                    // The contains check keeps each equal point only once. For example, in OR mode
                    // with value filters shop and .*, a point valued shop matches both but appears
                    // once, at the position of its first match.
                    if (!filteredPOIs.contains(poi)) {
                        if (matchesAnyFilter(customFields, keyValueFilter)) {
                            filteredPOIs.add(poi);
                        }
                    }
                }
            }

            // Example with A valued shop, B valued cafe, and value filters shop and cafe: OR gives
            // [A, B] and AND gives [].
            return finalPOISToBeFiltered;
        }
    }

    private static boolean matchesAnyFilter(Map<String, String> map, KeyValueFilter keyValueFilter) {

        Collection<String> valuesToCheck;

        switch (keyValueFilter.filterBy) {
            case VALUE:
                valuesToCheck = map.values();
                break;
            case BOTH:
                valuesToCheck = new ArrayList<String>();
                valuesToCheck.addAll(map.keySet());
                valuesToCheck.addAll(map.values());
                break;
            case KEY:
            default:
                valuesToCheck = map.keySet();
                break;
        }

        for (String valueToCheck : valuesToCheck) {
            Matcher matcher = keyValueFilter.pattern.matcher(valueToCheck);

            // matches requires the whole string to match, so the pattern shop does not match
            // shopping, while shop.* does.
            if (matcher.matches()) {
                return true;
            }
        }

        return false;
    }

    public static class KeyValueFilter {

        protected Pattern pattern;
        protected FilterBy filterBy;

        public KeyValueFilter(FilterBy filterBy, String regex) throws PatternSyntaxException {
            this.filterBy = filterBy;
            // Compiling here makes a bad regex fail at construction with PatternSyntaxException
            // rather than during filtering.
            this.pattern = Pattern.compile(regex);
        }

        public enum FilterBy {BOTH, KEY, VALUE;}
    }
}
