/*
 * Checks the colours the Swing script-pane highlighter gives each kind of token. It attaches the
 * highlighter to a JTextPane, sets the text, lets the queued highlighting pass run, then reads the
 * foreground colour at the first character of each token.
 */
package org.telnevo.app.ui.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Font;
import java.util.List;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.Test;

class CodeEditorHighlighterTest {

    /** Code editor highlighting (Swing script pane): declarations, strings, numbers, calls and comments get their colours. */
    @Test
    void coloursScriptText() throws Exception {
        String code = "var name = \"jackal\";\nprint(42); // done";
        JTextPane pane = new JTextPane();
        SwingUtilities.invokeAndWait(() -> {
            new CodeEditorHighlighter(pane, new Font("Monospaced", Font.PLAIN, 12));
            pane.setText(code);
        });
        SwingUtilities.invokeAndWait(() -> { }); // the pass queued by the edit
        Thread.sleep(100);
        List<Color> colours = new java.util.ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            // indexOf takes the first occurrence of each part, so "=" is the assignment right
            // after name.
            for (String part : List.of("var", "\"jackal\"", "print", "42", "// done", "=")) {
                colours.add(StyleConstants.getForeground(
                        pane.getStyledDocument().getCharacterElement(code.indexOf(part)).getAttributes()));
            }
        });
        Color crimson = Color.decode("#C90231");
        Color green = Color.decode("#259C31");
        // The expected colours follow the order of the parts above; the string and the comment
        // share one green.
        assertEquals(List.of(crimson, green, Color.BLUE, new Color(206, 123, 0), green, crimson), colours);
    }
}
