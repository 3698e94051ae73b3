/*
 * Converts route steps into turn indications, each with an angle relative to the direction of
 * travel before it and a floor-level change. Consecutive indications are then merged where the
 * model allows. floorLevels supplies the identifier-to-level map that buildIndications needs.
 */
package es.zaltaren.sdk.directions.routing;

import androidx.collection.ArrayMap;

import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.RouteStep;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.utils.support.GeometryUtils;
import es.zaltaren.sdk.utils.support.ParameterBag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class IndicationFactory {
    private static final String LOG_TAG = IndicationFactory.class.getSimpleName();

    /**
     * The level difference is target minus source, so going from a floor at level 1 to one at
     * level 3 gives 2. Both floor identifiers must be keys in floorLevels, since a missing one
     * unboxes a null Integer.
     */
    private static Indication createIndication(double currentAngle, RouteStep nextStep, Map<String, Integer> floorLevels) {
        Integer sourceFloorLvl = floorLevels.get(nextStep.getFrom().getFloorIdentifier());
        Integer targetFloorLvl = floorLevels.get(nextStep.getTo().getFloorIdentifier());
        int levelsDiff = targetFloorLvl - sourceFloorLvl;
        return new Indication(
                nextStep.getId(),
                currentAngle,
                nextStep.getDistance(),
                levelsDiff
        );
    }

    /**
     * Merging is greedy against the last output entry, so a run A, B, C that are all chunkable
     * collapses into one: A.chunk(B), then that result chunked with C. A merge that is not valid
     * is discarded and the current indication is kept on its own. Lists of zero or one element are
     * returned as given.
     */
    private static List<Indication> mergeIndications(List<Indication> source) {
        List<Indication> output = new ArrayList<>();
        if (source.size() <= 1) return source;

        output.add(source.get(0));
        for (int i=1; i<source.size(); i++) {
            Indication prevInd = output.get(output.size() - 1);
            Indication currInd = source.get(i);
            if (prevInd.isChunckableWith(currInd)) {
                Indication mergedInd = prevInd.chunk(currInd);
                if (mergedInd.isValid()) {
                    output.remove(output.size() - 1);
                    output.add(mergedInd);
                    continue;
                }
            }
            output.add(currInd);
        }

        return output;
    }

    public static List<Indication> buildIndications(
            List<RouteStep> steps, Map<String, Integer> floorLevels, ParameterBag params) {
        if (floorLevels == null || steps.isEmpty()){
            return Collections.emptyList();
        }

        List<Indication> indications = new ArrayList<>();

        // With no initial orientation, the first step is treated as straight ahead, with angle 0.
        double initialAngle = 0.0;
        if (params != null) {
            Angle initialOrientation = params.get(Angle.class, "initialOrientation");
            if (initialOrientation != null) {
                initialAngle = GeometryUtils.angleFromRotation(
                        initialOrientation.radiansMinusPiPi(),
                        steps.get(0).getFrom().getCartesianCoordinate(),
                        steps.get(0).getTo().getCartesianCoordinate());
            }
        }

        indications.add(createIndication(initialAngle, steps.get(0), floorLevels));
        // Each later angle compares the previous step's direction with the current one, so it
        // describes the turn made at the start of step i.
        for (int i=1; i<steps.size(); i++) {
            double angle = GeometryUtils.angleBetweenVectors(
                steps.get(i - 1).getFrom().getCartesianCoordinate(),
                steps.get(i - 1).getTo().getCartesianCoordinate(),
                steps.get(i).getFrom().getCartesianCoordinate(),
                steps.get(i).getTo().getCartesianCoordinate()
            );
            indications.add(createIndication(angle, steps.get(i), floorLevels));
        }

        return mergeIndications(indications);
    }

    public static Map<String, Integer> floorLevels(Collection<Floor> floors) {
        if (floors == null) {
            return Collections.emptyMap();
        }

        // A floor identifier that appears twice keeps the level of the last floor iterated.
        Map<String, Integer> floorLevels = new ArrayMap<>(floors.size());
        for (Floor floor : floors) {
            floorLevels.put(floor.getIdentifier(), floor.getLevel());
        }
        return floorLevels;
    }
}
