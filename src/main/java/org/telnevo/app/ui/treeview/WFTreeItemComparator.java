/*
 * Orders tree items for sorting. Types are compared first, with category nodes before batch nodes.
 * Items of the same type are then ordered by id in UNSORTED mode, or by natural name order,
 * ascending or descending. The raw compare(Object, Object) casts both arguments and dispatches on
 * the current mode, which setMode can change between sorts. A pair with differing types throws
 * when the first type is neither CATEGORY nor BATCH.
 */
package org.telnevo.app.ui.treeview;

import java.util.Comparator;

import javafx.scene.control.TreeItem;

import org.telnevo.lib.utils.NaturalStringComparator;

public class WFTreeItemComparator implements Comparator {
	private final NaturalStringComparator naturalComparator = new NaturalStringComparator();
	/**
	 * Null passed to the constructor or setter leaves or resets this to UNSORTED, so the mode is
	 * never null.
	 */
	private Mode mode = Mode.UNSORTED;
	
	public WFTreeItemComparator(Mode mode) {
		super();
		if (mode != null)
			this.mode = mode;
	}

	/**
	 * Example in NAME_ASC: a category named "b" still sorts before a batch named "a", because the
	 * type step decides before names are looked at.
	 */
	public int compareItems(TreeItem<WFTreeNode> item1, TreeItem<WFTreeNode> item2) {
		if (getMode() == Mode.UNSORTED)
			return compareUnsorted(item1, item2);
		if (getMode() == Mode.NAME_ASC)
			return compareNameAsc(item1, item2);
		if (getMode() == Mode.NAME_DESC)
			return compareNameDesc(item1, item2);
		else
			throw new UnsupportedOperationException("The given mode is not yet supported");
	}
	

	private int compareUnsorted(TreeItem<WFTreeNode> item1, TreeItem<WFTreeNode> item2) {
		final WFTreeNode node1 = item1.getValue();
		final WFTreeNode node2 = item2.getValue();
		
		int typeResult = compareTypes(node1.getType(), node2.getType());
		if (typeResult != 0)
			return typeResult;
		
		return compareIds(node1.getId(), node2.getId());
	}

	private int compareNameAsc(TreeItem<WFTreeNode> item1, TreeItem<WFTreeNode> item2) {
		final WFTreeNode node1 = item1.getValue();
		final WFTreeNode node2 = item2.getValue();
		
		int typeResult = compareTypes(node1.getType(), node2.getType());
		if (typeResult != 0)
			return typeResult;
		
		return compareNames(node1.getName(), node2.getName());
	}

	private int compareNameDesc(TreeItem<WFTreeNode> item1, TreeItem<WFTreeNode> item2) {
		final WFTreeNode node1 = item1.getValue();
		final WFTreeNode node2 = item2.getValue();

		int typeResult = compareTypes(node1.getType(), node2.getType());
		if (typeResult != 0)
			return typeResult;

		// Only the name step is negated, so categories stay ahead of batches in descending order
		// too.
		return compareNames(node1.getName(), node2.getName()) * -1;
	}

	private int compareTypes(WFTreeNodeType type1, WFTreeNodeType type2) {
		if (type1 == type2)
			return 0;
		
		if (type1 == WFTreeNodeType.CATEGORY) // category before batch
			return -1; // type1 is less than type2 (since it comes before)
		if (type1 == WFTreeNodeType.BATCH) // category before batch
			return 1; // type1 is GREATER than type2 (since it comes after)

		// types other than category and batch are not supported
		throw new UnsupportedOperationException("Can't compare " + type1 + " with " + type2);
	}
	
	/**
	 * A three-way branch rather than subtraction, which could overflow for ids far apart such as
	 * Long.MIN_VALUE and 1.
	 */
	private int compareIds(long id1, long id2) {
		if (id1 == id2)
			return 0;
		else if (id1 < id2) // id1 smaller id2 (id1 < id2)
			return -1;
		else
			return 1;
	}
	
	private int compareNames(String name1, String name2) {
		return naturalComparator.compareStrings(name1, name2);
	}

	@Override
	public int compare(Object o1, Object o2) {
		// A non-TreeItem argument fails with ClassCastException on the cast here.
		return compareItems((TreeItem<WFTreeNode>)o1, (TreeItem<WFTreeNode>)o2);
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		if (mode == null)
			mode = Mode.UNSORTED;
		
		this.mode = mode;
	}



	public static enum Mode {
		UNSORTED, NAME_ASC, NAME_DESC
	}
}
