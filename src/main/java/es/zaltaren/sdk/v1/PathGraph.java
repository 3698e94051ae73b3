/*
 * Builds Hipster directed graphs from positioned nodes and links. Each GraphBuilder indexes nodes
 * by id, then turns every link between known nodes into weighted edges. PathGraph builds two
 * graphs from the same lists, one from every link and one from only the selected links. Same-floor
 * links are weighted by planar distance and split into short chained sections through generated
 * nodes, while links between floors get a fixed cost.
 */
package es.zaltaren.sdk.v1;

import android.util.SparseArray;

import es.usc.citius.hipster.graph.HashBasedHipsterDirectedGraph;

import java.util.ArrayList;

@Deprecated
public class PathGraph {

    private static final String TAG = PathGraph.class.getSimpleName();
    /**
     * Holds no nodes and no links, so both builders produce empty graphs.
     */
    public static final PathGraph EMPTY_GRAPH = new PathGraph(new ArrayList<>(), new ArrayList<>());
    private final FilteredPathGraph filteredGraph;
    private final FullPathGraph fullGraph;

    @Deprecated
    private PathGraph(ArrayList<GraphNode> nodes, ArrayList<GraphLink> links) {
        filteredGraph = new FilteredPathGraph(nodes, links);
        fullGraph = new FullPathGraph(nodes, links);
    }

    @Deprecated
    public static final class GraphNode {
        protected int id;
        protected int floor;
        protected Point2f position;

        protected GraphNode(int id, float x, float y, int floor) {
            this.id = id;
            this.floor = floor;
            this.position = new Point2f(x, y);
        }
    }

    public static final class GraphLink {

        public enum LinkDirection {
            SOURCE, TARGET, BOTH
        }

        protected int sourceId;
        protected int targetId;
        protected LinkDirection direction;
        /**
         * Only links with this set reach FilteredPathGraph.
         */
        protected boolean selected;
    }

    @Deprecated
    public static abstract class GraphBuilder {
        protected final HashBasedHipsterDirectedGraph<Integer, Float> graph = new HashBasedHipsterDirectedGraph<>();
        protected final SparseArray<GraphNode> nodes = new SparseArray<>();

        @SuppressWarnings("WeakerAccess")
        protected GraphBuilder(boolean onlySelected, ArrayList<GraphNode> nodeList, ArrayList<GraphLink> linkList) {
            indexNodes(nodeList);
            buildGraph(linkList, onlySelected);
        }

        /**
         * SOURCE connects source to target, TARGET the reverse, and BOTH adds both edges with the
         * same cost.
         */
        private void addLink(int sourceId, int targetId, float pathCost, GraphLink.LinkDirection direction) {
            switch (direction) {
                case SOURCE:
                    graph.connect(sourceId, targetId, pathCost);
                    break;
                case TARGET:
                    graph.connect(targetId, sourceId, pathCost);
                    break;
                case BOTH:
                    graph.connect(sourceId, targetId, pathCost);
                    graph.connect(targetId, sourceId, pathCost);
                    break;
            }
        }

        private void indexNodes(ArrayList<GraphNode> nodes) {
            for (GraphNode node : nodes) {
                this.nodes.put(node.id, node);
            }
        }

        /**
         * When pathsOnly is set, unselected links are skipped.
         */
        private void buildGraph(ArrayList<GraphLink> links, boolean pathsOnly) {
            float defaultPathCost = 5;
            double fakeNodeThreshold = 1.5;
            float selectedLinkScaleFactor = 0.99f;
            for (GraphLink link : links) {
                if (pathsOnly && !link.selected) {
                    continue;
                }

                int sourceId = link.sourceId;
                int targetId = link.targetId;
                GraphLink.LinkDirection direction = link.direction;
                GraphNode source = this.nodes.get(sourceId);
                GraphNode target = this.nodes.get(targetId);
                if (source == null || target == null) {
                    // links from or to unknown nodes are ignored
                } else if (source.floor == target.floor) {
                    float deltaX = (float) source.position.x - (float) target.position.x;
                    float deltaY = (float) source.position.y - (float) target.position.y;
                    float distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                    graph.add(sourceId, targetId);
                    // The direct edge costs 0.99 of the straight distance, slightly less than the
                    // sections, which together sum to the full distance.
                    addLink(sourceId, targetId, selectedLinkScaleFactor * distance, direction);
                    double sectionLength = fakeNodeThreshold;
                    // Sections are at most 1.5 long: distance 4 gives ceil(2.67) = 3 sections of
                    // 1.33 each and two generated nodes.
                    float sections = (float) Math.ceil(distance / sectionLength);
                    float sectionDeltaX = deltaX / sections;
                    float sectionDeltaY = deltaY / sections;
                    float sectionDistance = distance / sections;

                    if (sections > 1) {
                        // intermediate fake nodes
                        int previousFakeId = link.sourceId;
                        for (int i = 1; i < sections; i++) {
                            // Each put grows nodes by one, so generated ids count up from 5000
                            // plus the number of nodes already indexed.
                            int fakeId = nodes.size() + 5000;
                            // Subtracting i times the section delta, which is source minus target,
                            // moves from the source toward the target.
                            GraphNode fakeNode = new GraphNode(fakeId, (float) source.position.x - i * sectionDeltaX, (float) source.position.y - i * sectionDeltaY, source.floor);
                            this.nodes.put(fakeId, fakeNode);
                            graph.add(previousFakeId, fakeId);
                            addLink(previousFakeId, fakeId, sectionDistance, direction);
                            previousFakeId = fakeId;
                        }
                        // Closes the chain at the real target.
                        addLink(previousFakeId, link.targetId, sectionDistance, direction);
                    }

                } else {
                    // Links between floors ignore geometry and cost a flat 5.
                    graph.add(link.sourceId, link.targetId);
                    addLink(link.sourceId, link.targetId, defaultPathCost, direction);
                }
            }
        }
    }

    @Deprecated
    public static final class FullPathGraph extends GraphBuilder {
        @SuppressWarnings("WeakerAccess")
        protected FullPathGraph(ArrayList<GraphNode> nodes, ArrayList<GraphLink> links) {
            super(false, nodes, links);
        }
    }

    @Deprecated
    public static final class FilteredPathGraph extends GraphBuilder {
        @SuppressWarnings("WeakerAccess")
        protected FilteredPathGraph(ArrayList<GraphNode> nodes, ArrayList<GraphLink> links) {
            super(true, nodes, links);
        }
    }
}
