/*
 * Walks the groups depth first, each parent before its children, setting each group's parent,
 * last-sibling flag, expanded flag and line-drawing prefix, and gathering into every ancestor the
 * hosts and networks of all its descendants.
 */
package com.zentario.desktop.command3;

import com.zentario.desktop.api.sshd.md.TVGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Flattens a group hierarchy into a list in tree order.
 */
public final class GroupTreeBuilder {

    /**
     * The given list is the top level; null or empty input returns an empty list.
     */
    public static List<TVGroup> buildTree(List<TVGroup> groups) {
        List<TVGroup> sortedGroups = new ArrayList<>();
        appendChildren(sortedGroups, null, groups);
        return sortedGroups;
    }

    private static void appendChildren(List<TVGroup> sortedGroups, TVGroup currentGroup, List<TVGroup> children) {
        if (currentGroup != null) {
            // Replaced before any descendant is visited, so the sets start empty and end with only
            // what descendants add.
            currentGroup.setChildHosts(new HashSet<>());
            currentGroup.setChildNetworks(new HashSet<>());
            sortedGroups.add(currentGroup);
            currentGroup.setExpand(true);
        }
        if (children == null || children.size() <= 0) {
            return;
        }
        for (int i = 0; i < children.size(); i++) {
            TVGroup group = children.get(i);
            TVGroup parent = currentGroup;
            group.setParent(parent);
            group.setLast(i == children.size() - 1);
            if (parent == null) {
                // Top-level groups get an empty prefix; under a last sibling the prefix grows by
                // four spaces, otherwise by a vertical bar and three spaces, so a child of a
                // non-last root gets a bar plus three spaces.
                group.setTreePre("");
            } else if (parent.isLast()) {
                group.setTreePre(parent.getTreePre() + "    ");
            } else {
                group.setTreePre(parent.getTreePre() + "\u2502   ");
            }
            // append children to parents
            // preserve hosts & networks for PARENTS
            TVGroup parentGroup = group.getParent();
            while (parentGroup != null) {
                parentGroup.getChildHosts().addAll(group.getHosts());
                parentGroup.getChildNetworks().addAll(group.getNetworks());
                parentGroup = parentGroup.getParent();
            }
            // recursively append the group's children
            appendChildren(sortedGroups, group, group.getChild());
        }
    }
}
