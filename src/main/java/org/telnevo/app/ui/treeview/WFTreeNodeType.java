/*
 * Node kinds; when two types differ, the item comparator puts CATEGORY before BATCH.
 */
package org.telnevo.app.ui.treeview;

public enum WFTreeNodeType {
	CATEGORY, BATCH, PARENT_BATCH, ROOT
}
