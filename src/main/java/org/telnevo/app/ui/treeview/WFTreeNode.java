/*
 * Values held in tree items; the item comparator orders them by type, then by id or name.
 */
package org.telnevo.app.ui.treeview;

public interface WFTreeNode {
	long getId();
	String getName();
	WFTreeNodeType getType();
}
