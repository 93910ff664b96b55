// Stand-in for the outside library mikosh.ui (not served by any registry): line and column of an offset in
// a Swing text component.
package mikosh.ui.text.util;

import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

public class TextPositions {

    private TextPositions() {
    }

    /** 1-based line of the document offset. */
    public static int getLine(int offset, JTextComponent component) {
        return component.getDocument().getDefaultRootElement().getElementIndex(offset) + 1;
    }

    /** 1-based column of the document offset within its line. */
    public static int getColumn(int offset, JTextComponent component) {
        Element root = component.getDocument().getDefaultRootElement();
        Element line = root.getElement(root.getElementIndex(offset));
        return offset - line.getStartOffset() + 1;
    }
}
