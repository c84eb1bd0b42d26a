package com.melnevo.index.repository.git;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Queue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

/** Implementation of a commit in a Git-commit-graph. */
public abstract class CommitGraphNode implements Comparable<CommitGraphNode> {

    private static final Logger LOGGER = LogManager.getLogger();

    /** The branch this commit belongs to. */
    @JsonProperty("branchName")
    protected String branchName;

    /** The parents of <em>this</em> node. */
    @XStreamOmitField
    @JsonIgnore
    protected List<CommitGraphNode> parents = new ArrayList<>();

    /** The successors of <em>this</em> node. */
    @XStreamOmitField
    @JsonIgnore
    protected List<CommitGraphNode> successors = new ArrayList<>();

    /** The name of the commit (mostly the 40 digit Hex SHA-1) */
    @JsonProperty("name")
    private final String name;

    /**
     * Constructor.
     *
     * @param name The name of the commit (mostly the 40 digit Hex SHA-1).
     */
    public CommitGraphNode(String name) {
        super();
        this.name = name;
    }

    /** Getter. */
    public String getName() {
        return name;
    }

    /** Returns the timestamp of the commit stored in the abstracted node. */
    public abstract long getCommitTimestamp();

    /** Returns the commit message. */
    public abstract String getCommitMessage();

    /** Returns the commit. */
    public abstract RevCommit getCommit();

    /** Returns the commit id. */
    public abstract AnyObjectId getCommitId();

    /**
     * Resolves parent and child references of this node and all other nodes in the input map.
     *
     * @param nodesByName        The map of node names to their respective nodes
     * @param allParentCommitIds Map of commit IDs to parent commit IDs
     */
    public abstract void resolve(Map<String, CommitGraphNode> nodesByName, Map<String, String> allParentCommitIds);

    /** Returns the name of the branch this commit is located on. */
    public String getBranchName() {
        return branchName;
    }

    /** Checks whether the branch of this commit is assigned. */
    public boolean hasBranchNameSet() {
        return !StringUtils.isEmpty(branchName);
    }

    /** Checks whether this commit is on a branch other than the given branch. */
    public boolean hasBranchNameSetToOtherThan(String allowedBranchName) {
        return hasBranchNameSet() && !branchName.equals(allowedBranchName);
    }

    /** Checks whether the branch of this commit is unset or set to the given branch. */
    public boolean isBranchNameUnsetOrEqualTo(String allowedBranchName) {
        return !hasBranchNameSet() || branchName.equals(allowedBranchName);
    }

    /** Sets the branch the commit is on. */
    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    @Override
    public int compareTo(CommitGraphNode other) {
        // Ordering uses only the name, while equality also compares the branch, so two nodes can
        // compare as 0 without being equal.
        return getName().compareTo(other.getName());
    }

    /**
     * Returns the first parent of this node. Returns null if there is no parent. In case of multiple parents, the
     * first parent in the list is returned.
     */
    public CommitGraphNode getFirstParent() {
        if (parents.isEmpty()) {
            return null;
        }
        return parents.get(0);
    }

    /** Getter. */
    public UnmodifiableList<CommitGraphNode> getParents() {
        return CollectionUtils.asUnmodifiable(parents);
    }

    /** Getter. */
    public List<CommitGraphNode> getSuccessors() {
        return CollectionUtils.asUnmodifiable(successors);
    }

    /** Returns whether this node has no parents. */
    public boolean isRoot() {
        return parents.isEmpty();
    }

    /** Returns whether this node has no successors. */
    public boolean isHead() {
        return successors.isEmpty();
    }

    /** Returns whether this is a merge commit/node. */
    public boolean isMerge() {
        return parents.size() > 1;
    }

    /** Removes this commit from the graph by removing all references to it from parents and successors. */
    public void remove() {
        // Back references are removed first, and both lists are then cleared, so no node still
        // points to this one afterwards.
        for (CommitGraphNode parent : parents) {
            parent.successors.remove(this);
        }
        parents.clear();

        for (CommitGraphNode successor : successors) {
            successor.parents.remove(this);
        }
        successors.clear();
    }

    /**
     * Sorts the list of nodes in topological order using the commit timestamps of the nodes. In
     * short the resulting list will provide the following ordering guarantees:
     *
     * <ul>
     * <li>Every parent node will occur before its child
     * <li>Nodes with equal commit time stamps are sorted by their name
     * </ul>
     */
    public static List<CommitGraphNode> topSort(Collection<CommitGraphNode> allNodes) {

        List<CommitGraphNode> result = new ArrayList<>();
        // Identity keys are needed because equality depends on the mutable branch name; a node
        // renamed during sorting must still be found.
        Map<CommitGraphNode, Integer> parentCounts = new IdentityHashMap<>();
        // Among ready nodes the oldest timestamp goes first, with the name breaking ties, so the
        // order is deterministic for equal timestamps.
        Queue<CommitGraphNode> toBeProcessed = new PriorityQueue<>(Comparator.comparing(
                CommitGraphNode::getCommitTimestamp).thenComparing(CommitGraphNode::getName));

        /*
         * Determines number of parents for all Nodes. If node has no parent
         * the node is added to a queue
         */
        for (CommitGraphNode node : allNodes) {
            // A node whose parents lie outside allNodes never reaches zero, is never emitted, and
            // triggers the size check below.
            int parentCount = node.parents.size();
            parentCounts.put(node, parentCount);
            if (parentCount == 0) {
                toBeProcessed.add(node);
            }
        }

        while (!toBeProcessed.isEmpty()) {
            CommitGraphNode next = toBeProcessed.poll();
            result.add(next);

            for (CommitGraphNode successor : next.successors) {
                // A successor that is not part of the input collection is treated as a broken
                // reference.
                if (!parentCounts.containsKey(successor)) {
                    CCSMAssert.fail("Could not resolve reference to node: " + successor);
                }

                // Each edge lowers the count once; a parent listed twice must also appear twice in
                // the successor list for the node to reach zero.
                int parentCount = parentCounts.get(successor) - 1;
                parentCounts.put(successor, parentCount);
                if (parentCount == 0) {
                    toBeProcessed.add(successor);
                }
            }
        }

        // Fewer results than inputs means some nodes never lost all their parents, for example
        // because of a cycle.
        if (result.size() != allNodes.size()) {
            logTopSortDebugInfoAndThrowAssertionError(result, allNodes);
        }

        return result;
    }

    private static void logTopSortDebugInfoAndThrowAssertionError(List<CommitGraphNode> result,
                                                                  Collection<CommitGraphNode> allNodes) throws AssertionError {

        // The differenceSet uses equals and hashCode, so nodes with equal name and branch collapse
        // in the logged difference.
        HashSet<CommitGraphNode> difference = CollectionUtils.differenceSet(allNodes, result);
        LOGGER.error("Nodes that could not be sorted: " + difference);
        LOGGER.error("All Nodes: " + allNodes);
        LOGGER.error("Sorted result subset: " + result);

        CCSMAssert.fail("Not all nodes could be top-sorted, which means that the input graph contained cycles!");
    }

    /**
     * Replaces a successor node with a new node. It is guaranteed that the predecessor did indeed have the original
     * successor as a successor.
     */
    public void replaceSuccessor(CommitGraphNode originalSuccessor, CommitGraphNode newSuccessor) {
        // Only the last matching entry is replaced if the successor occurs more than once.
        int toReplaceIndex = successors.lastIndexOf(originalSuccessor);
        CCSMAssert.isTrue(toReplaceIndex > -1, "Expected successor not found");
        successors.set(toReplaceIndex, newSuccessor);
    }

    /** Replaces a parent node with a new node. */
    public void replaceParent(CommitGraphNode originalParent, CommitGraphNode newParent) {
        int toReplaceIndex = parents.lastIndexOf(originalParent);
        CCSMAssert.isTrue(toReplaceIndex > -1, "Expected parent not found");
        parents.set(toReplaceIndex, newParent);
    }

    /**
     * Adds a successor to this node. In contrast to {@link #replaceSuccessor(CommitGraphNode, CommitGraphNode)} it is
     * NOT guaranteed that the predecessor does not yet have such a successor.
     */
    public void addSuccessor(CommitGraphNode successor) {
        successors.add(successor);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CommitGraphNode)) {
            return false;
        }

        CommitGraphNode other = (CommitGraphNode) obj;
        // Parents and successors are ignored, so equality and hashing stay cheap and do not
        // recurse through the graph.
        return Objects.equals(branchName, other.branchName) && Objects.equals(getName(), other.getName());
    }

    @Override
    public int hashCode() {
        // The hash changes when setBranchName is called, so nodes must not be renamed while held
        // in hash-based sets or maps.
        return Objects.hash(branchName, getName());
    }

    @Override
    public String toString() {
        return "GitCommitGraphNode [name=" + name + ", branchName=" + branchName + "]";
    }

    /**
     * Sets the parents of this node. WARNING: Should only be called during the building or
     * resolution of the graph structure to make sure the node is in a consistent state.
     */
    public void setParents(List<CommitGraphNode> parents) {
        // The list is copied, so later changes to the caller's list do not affect this node;
        // successors are not updated here.
        this.parents = new ArrayList<>(parents);
    }

    /**
     * Replaces the provided node with new parents, skipping parents that are already present.
     */
    public void replaceParent(CommitGraphNode node, List<CommitGraphNode> newParents) {
        // This removes only the first occurrence of the node and does not touch back references in
        // the old or new parents.
        parents.remove(node);
        // New parents that are already present are skipped, so no duplicate edge is added; the
        // order of the added parents follows the difference set.
        parents.addAll(CollectionUtils.differenceSet(newParents, parents));
    }

    /** Removes the given parent and the back reference from it to this node. */
    public void removeParent(CommitGraphNode node) {
        // Only the first occurrence of each reference is removed.
        parents.remove(node);
        node.successors.remove(this);
    }

    /**
     * Replaces the provided node with new successors, skipping successors that are already present.
     */
    public void replaceSuccessor(CommitGraphNode node, List<CommitGraphNode> newSuccessors) {
        // Like replaceParent, this changes only this node's list and does not touch the old or new
        // successors.
        successors.remove(node);
        successors.addAll(CollectionUtils.differenceSet(newSuccessors, successors));
    }
}
