/*
 * Top tree node with a settable name, a fixed id of -1 and the type ROOT. A BatchTreeNode with no
 * batch reports the same id.
 */
package org.telnevo.app.ui.treeview;

public class RootTreeNode implements WFTreeNode {

    private String name;

    public RootTreeNode() {
    }

    public RootTreeNode(String name) {
        this.name = name;
    }

    @Override
    public long getId() {
        return -1;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public WFTreeNodeType getType() {
        return WFTreeNodeType.ROOT;
    }

    public void setName(String name) {
        this.name = name;
    }
}
