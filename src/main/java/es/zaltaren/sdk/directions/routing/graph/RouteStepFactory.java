/*
 * Builds route steps from a point path by walking it backwards, so each step can take its
 * remaining distance from the step after it.
 */
package es.zaltaren.sdk.directions.routing.graph;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.RouteStep;

import java.util.Arrays;
import java.util.List;

public class RouteStepFactory {
    private static final String LOG_TAG = RouteStepFactory.class.getSimpleName();

    public static List<RouteStep> toRouteSteps(List<? extends Point> path) {
        // A path of n points yields n - 1 steps, and it must hold at least one point.
        RouteStep[] steps = new RouteStep[path.size() - 1];

        RouteStep nextStep = null;
        // The first pass, on the final point, builds a step with no destination and zero
        // distances; it only seeds the loop and is not stored. Tracing three points: the seed gets
        // id 3, then point 1 builds the step stored at index 1 with id 2 and last true, and point
        // 0 builds the one at index 0 with id 1.
        for (int i=path.size()-1; i>=0; i--) {
            final Point point = path.get(i);

            final int id;
            if (nextStep == null) {
                id = steps.length;
            } else {
                id = nextStep.getId() - 2;
            }

            double distance;
            if (nextStep == null) {
                distance = 0.0;
            } else {
                distance = point.getCartesianCoordinate().distanceTo(
                        nextStep.getFrom().getCartesianCoordinate());
            }

            double distanceToGoal;
            if (nextStep == null) {
                distanceToGoal = 0.0;
            } else {
                distanceToGoal = nextStep.getDistanceToGoal();
            }
            final double distanceToEnd = distance + distanceToGoal;


            // last is derived from the index, not from the remaining distance.
            final boolean last = (id == steps.length - 1);
            final Point nextPoint = nextStep != null ? nextStep.getFrom() : null;
            nextStep = new RouteStep.Builder()
                    .from(point)
                    .to(nextPoint)
                    .id(id + 1)
                    .isLast(last)
                    .distance(distance)
                    .distanceToEnd(distanceToEnd)
                    .build();

            if (id < steps.length) {
                steps[id] = nextStep;
            }
        }

        return Arrays.asList(steps);
    }
}
