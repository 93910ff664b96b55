/*
 * Checks the script editor's highlighting. It sets the text on an editor inside a scene, sleeps
 * past the highlighting delay, then reads the style classes the inner CodeArea gives to a
 * character in each token.
 */
package org.telnevo.app.ui.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collection;
import java.util.List;

import javafx.scene.Scene;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.CodeArea;
import org.junit.jupiter.api.Test;
import org.telnevo.app.FxTestSupport;

class WFCodeEditorTest {

    /** Code editor: once typing pauses, keywords, directives, strings and regexes get their colours. */
    @Test
    void coloursTheCode() throws Exception {
        String code = "@label [id=1, urlregex=#/view/\\d+#]\ngoto 'div.main' fetch all images not matching #thumb#;";
        CodeArea area = FxTestSupport.onFx(() -> {
            WFCodeEditor editor = new WFCodeEditor();
            new Scene(editor);
            editor.setText(code);
            // The CodeArea is the content of the VirtualizedScrollPane that is the editor's first
            // child.
            return (CodeArea) ((VirtualizedScrollPane<?>) editor.getChildren().get(0)).getContent();
        });
        Thread.sleep(1200); // highlighting runs 500 ms after the last edit
        // The order follows the offsets below: goto and fetch get alt, images gets props, and both
        // #...# texts get regex.
        List<String> expected = List.of("directive", "regex", "alt", "quoted", "alt", "props", "regex");
        List<String> actual = FxTestSupport.onFx(() -> List.of(
                style(area, code.indexOf("@label")), style(area, code.indexOf("#/view")),
                style(area, code.indexOf("goto")), style(area, code.indexOf("'div")),
                style(area, code.indexOf("fetch")), style(area, code.indexOf("images")),
                style(area, code.indexOf("#thumb"))));
        assertEquals(expected, actual);
    }

    private static String style(CodeArea area, int offset) {
        // One past the token's start still lies inside each token checked, since every one is
        // longer than one character; a character with several classes would join them with commas
        // and fail the comparison.
        Collection<String> classes = area.getStyleOfChar(offset + 1);
        return String.join(",", classes);
    }
}
