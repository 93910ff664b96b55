package org.telnevo.app.ui.treeview;

/**
 * Tree node of a category, which holds batches and sub categories.
 */
public class CategoryTreeNode implements WFTreeNode {

    private long id;
    private String name;

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public WFTreeNodeType getType() {
        return WFTreeNodeType.CATEGORY;
    }
}
