/*
 * Empty class with no members, fields or behavior.
 */
package org.telnevo.app.ui.misc;

public class RootTreeNode {
}
