package es.zaltaren.sdk.utils.filter;

import java.util.Map;

/**
 * Something that can be filtered by its custom fields.
 */
public interface Filterable {

    Map<String, String> getCustomFields();
}
