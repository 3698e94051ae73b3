/*
 * Converts each beacon filter's UUID string into an AltBeacon Identifier, keeping the filters'
 * order. An empty list gives an empty list.
 */
package es.zaltaren.sdk.utils.support;

import es.zaltaren.sdk.model.location.BeaconFilter;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Identifier;

public final class BeaconIdentifierUtils {
    public static List<Identifier> toIdentifiers(List<BeaconFilter> filters) {
        List<Identifier> identifiers = new ArrayList<>();
        for (BeaconFilter filter : filters) {
            identifiers.add(Identifier.parse(filter.getUuid()));
        }
        return identifiers;
    }
}
