/*
 * Base for traversers that number visited nodes and keep id and class-name selector paths in step
 * with the walk. traverse loads the config, makes fresh collectors, runs the subclass's
 * doTraverse, then clears the collectors. A subclass calls visitNode when entering a child, which
 * pushes that child and hands the current paths to the accessor. It calls finishCollecting after
 * the child's subtree to pop it again.
 */
package view.helpers;

import app.snapshot.NodePathBuilder;
import app.snapshot.SelectorBuilderSettings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractTraverser<Node> implements Traverser<Node> {

    public TraversalConfig config;
    public int count = 0;
    /**
     * Maps each node's identity hash to its visit number; a node whose identity hash repeats one
     * seen earlier overwrites that entry.
     */
    public final Map<Integer, Integer> visitedHashes = new HashMap<>();

    public NodePathBuilder<Node> idCollector = NodePathBuilder.createDefault();
    public NodePathBuilder<Node> classNameCollector = NodePathBuilder.createDefault();

    @Override
    public void traverse(Node view, NodeAccessor<Node> accessor) {
        this.config = accessor.getConfig();
        this.idCollector = NodePathBuilder.createChildInsertion(new SelectorBuilderSettings(Integer.MAX_VALUE, Arrays.asList("id", "class_name")));
        this.classNameCollector = NodePathBuilder.createChildInsertion(accessor.getOptions());
        doTraverse(view, accessor);
        idCollector.clear();
        classNameCollector.clear();
    }

    public abstract void doTraverse(Node view, NodeAccessor<Node> accessor);

    public TraversalResult visitNode(Node view, NodeAccessor<Node> accessor, int depth) {
        count++;
        final int hash = System.identityHashCode(view);
        visitedHashes.put(hash, count);
        collect(view);
        // A disabled collector yields an empty string instead of its path.
        return accessor.visit(config.collectsIds() ? idCollector.getPath() : "", config.collectsClassNames() ? classNameCollector.getPath() : "", view, depth);
    }

    public void finishCollecting() {
        if (config.collectsIds()) {
            idCollector.pop();
        }
        if (config.collectsClassNames()) {
            classNameCollector.pop();
        }
    }

    public void collect(Node view) {
        if (config.collectsIds()) {
            idCollector.push(view);
        }
        if (config.collectsClassNames()) {
            classNameCollector.push(view);
        }
    }

    public Map<Integer, Integer> getVisitedHashes() {
        return visitedHashes;
    }

}
