/*
 * Represents one group node in a navigable tree and renders it as a text row with branch and
 * expand markers. Each node wraps a Group record for id and name, links to its parent and child
 * nodes, and carries sets of host and network ids. The prefix and last-sibling flag used by
 * toString are stored, not computed, so the code building the tree must set them before rendering.
 */
package com.zentario.desktop.api.sshd.md;

import java.util.List;
import java.util.Set;

/**
 * Group tree node
 *
 */
public class TVGroup implements TFilterObj {
    private Group group;
    private List<TVGroup> child;
    /**
     * Only changes the marker drawn for nodes that have children; leaves always draw a single
     * space.
     */
    private boolean expand;

    private Set<Integer> hosts;
    private Set<Integer> networks;
    private Set<Integer> childHosts;
    private Set<Integer> childNetworks;

    private TVGroup parent;
    private String treePre;
    private Boolean last;

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public List<TVGroup> getChild() {
        return child;
    }

    public void setChild(List<TVGroup> child) {
        this.child = child;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    @Override
    public int getId() {
        // Delegates to the wrapped Group, so setGroup must have been called before getId, getName
        // or toString.
        return group.getId();
    }

    @Override
    public String getName() {
        return group.getName();
    }

    public TVGroup getParent() {
        return parent;
    }

    public void setParent(TVGroup parent) {
        this.parent = parent;
    }

    public Set<Integer> getHosts() {
        return hosts;
    }

    public void setHosts(Set<Integer> hosts) {
        this.hosts = hosts;
    }

    public Set<Integer> getNetworks() {
        return networks;
    }

    public void setNetworks(Set<Integer> networks) {
        this.networks = networks;
    }

    public String getTreePre() {
        return treePre;
    }

    public void setTreePre(String treePre) {
        this.treePre = treePre;
    }

    public Boolean isLast() {
        // An unset (null) flag counts as false, so such a node draws the middle-branch marker.
        return last != null && last;
    }

    public void setLast(Boolean last) {
        this.last = last;
    }

    public Set<Integer> getChildHosts() {
        return childHosts;
    }

    public void setChildHosts(Set<Integer> childHosts) {
        this.childHosts = childHosts;
    }

    public Set<Integer> getChildNetworks() {
        return childNetworks;
    }

    public void setChildNetworks(Set<Integer> childNetworks) {
        this.childNetworks = childNetworks;
    }

    /**
     * get tree node string with branch and expand markers
     */
    @Override
    public String toString() {
        // Example: treePre "│   ", last false, expanded with children, name "web" gives " │   ├──
        // ▼ web"; a last leaf with an empty prefix gives " └── web".
        StringBuilder builder = new StringBuilder(" ");
        builder.append(getTreePre());
        builder.append(this.isLast() ? "└──" : "├──");
        if (child != null && child.size() > 0) {
            builder.append(expand ? " ▼ " : " ► ");
        } else {
            builder.append(" ");
        }
        builder.append(group.getName());
        return builder.toString();
    }

    public String toFloatString() {
        // Same name with a single leading space, but with none of the prefix or branch markers
        // that toString adds.
        return " " + group.getName();
    }

    private class Group {
        public int id;
        public String name;
        public int sortNumber;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getSortNumber() {
            return sortNumber;
        }

        public void setSortNumber(int sortNumber) {
            this.sortNumber = sortNumber;
        }
    }
}
