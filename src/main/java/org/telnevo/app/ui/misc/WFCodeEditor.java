/*
 * Hosts a RichTextFX CodeArea inside a virtualized scroll pane and adds line numbers, a
 * stylesheet, syntax highlighting, auto-indent on Enter and a copy/paste/undo/redo context menu.
 * Highlighting is driven by text edits: once typing pauses for 500 ms, the whole text is parsed
 * again by PlfWalker.walk, with the nested PLFHighlighter listener as its callback. That listener
 * turns parse-tree token offsets into setStyleClass calls on the area. Because a later
 * setStyleClass call replaces an earlier one on the same characters, the order of the listener
 * callbacks decides which class a character ends up with. The public methods expose the area's
 * text, caret and offset-to-position mapping.
 */
package org.telnevo.app.ui.misc;

import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;
import org.fxmisc.richtext.model.TwoDimensional;
import org.fxmisc.undo.UndoManager;
import org.telnevo.lib.linkfetcher.plf.PlfWalker;
import org.telnevo.lib.linkfetcher.plf.grammar.PlfBaseListener;
import org.telnevo.lib.linkfetcher.plf.grammar.PlfParser;

public class WFCodeEditor extends StackPane
{
    /**
     * The one text area behind every public method; configureArea attaches all its behaviour from
     * the constructor.
     */
    private final CodeArea editor = new CodeArea();

    public WFCodeEditor()
    {
        configureArea(editor);
        // The scroll pane lays out only the visible paragraphs, so the area is added through it
        // rather than directly.
        getChildren().add(new VirtualizedScrollPane(editor));

        setBorder(
            new Border(
                new BorderStroke(
                    Color.rgb(200, 200, 200),
                    BorderStrokeStyle.SOLID,
                    CornerRadii.EMPTY,
                    BorderWidths.DEFAULT)));
    }

    private void configureArea(CodeArea area)
    {
        area.setParagraphGraphicFactory(LineNumberFactory.get(area));
        // If the stylesheet resource is absent, getResource returns null and toExternalForm throws
        // NullPointerException, which makes the constructor fail.
        area.getStylesheets().add(
            getClass().getResource("/org/telnevo/app/resources/WFCodeEditorStyle.css").toExternalForm());

        // A single listener instance is reused for every reparse; it keeps only the area
        // reference, so nothing carries over between parses.
        PLFHighlighter highlighterApp = new PLFHighlighter(area);

        // multiPlainChanges reports text edits but not style changes, so the highlighter's own
        // setStyleClass calls do not trigger another parse. successionEnds emits once, 500 ms
        // after the last edit of a burst, so fast typing causes one full reparse rather than one
        // per key.
        area.multiPlainChanges()
            .successionEnds(Duration.ofMillis(500))
            .subscribe(ignore -> PlfWalker.walk(area.getText(), highlighterApp));

        //this is to indent relative to prev line
        Pattern pattern = Pattern.compile("^\\s+");
        // Copies the leading whitespace of the paragraph above the current one. For example, if
        // that line is "    foo", the four spaces are inserted at the caret position read when
        // Enter was pressed.
        area.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ENTER)
            {
                int caretPosition = area.getCaretPosition();
                int currentParagraph = area.getCurrentParagraph();
                // Only the first segment of that paragraph is tested, and ^\s+ with find() matches
                // only leading whitespace. A line that starts with a non-space character therefore
                // adds nothing.
                Matcher m0 = pattern.matcher(area.getParagraph(currentParagraph - 1).getSegments().get(0));

                if (m0.find())
                {
                    // The insertion is deferred with runLater, so it runs after the current key
                    // event has been handled.
                    Platform.runLater(() -> area.insertText(caretPosition, m0.group()));
                }
            }
        });

        createContextMenu(area);
    }

    public void setText(String text)
    {
        // Clearing and inserting are both plain-text changes; coming within 500 ms of each other,
        // they lead to one reparse. A null text leaves the area empty.
        editor.clear();
        if (text != null)
        {
            editor.replaceText(0, 0, text);
        }
    }

    public String getText()
    {
        return editor.getText();
    }

    public ObservableValue<Integer> caretPositionProperty()
    {
        return editor.caretPositionProperty();
    }

    /**
     * Converts an absolute character offset into a zero-based paragraph and column. For example,
     * in "ab\ncd" offset 3 gives paragraph 1, column 0.
     */
    public TwoDimensional.Position toPosition(int offset)
    {
        return editor.offsetToPosition(offset, TwoDimensional.Bias.Forward);
    }

    private void createContextMenu(CodeArea codeArea)
    {
        ContextMenu contextMenu = new ContextMenu();
        MenuItem copy = new MenuItem("Copy");
        MenuItem paste = new MenuItem("Paste");
        MenuItem undo = new MenuItem("Undo");
        MenuItem redo = new MenuItem("Redo");
        copy.setOnAction(e -> codeArea.copy());
        paste.setOnAction(e -> codeArea.paste());
        undo.setOnAction(e -> codeArea.undo());
        redo.setOnAction(e -> codeArea.redo());

        contextMenu.getItems().addAll(copy, paste,
            new SeparatorMenuItem(), undo, redo);

        // Undo and redo availability changes with every edit, so the two items are enabled or
        // disabled again each time the menu opens.
        contextMenu.setOnShowing(e ->
        {
            UndoManager undoManager = codeArea.getUndoManager();
            undo.setDisable(!undoManager.isUndoAvailable());
            redo.setDisable(!undoManager.isRedoAvailable());
        });

        codeArea.setContextMenu(contextMenu);
    }

    /**
     * Parse-tree listener that colours the area. Each enter callback chooses between two styling
     * strategies: styleRange paints one continuous span, while styleContext paints each token
     * separately.
     */
    private static class PLFHighlighter extends PlfBaseListener
    {
        /**
         * These strings are CSS style class names, so they must match the selectors in the
         * stylesheet loaded by configureArea.
         */
        private String defaultStyleClass;
        private String orangeStyleClass;
        private String redStyleClass;
        private String pinkStyleClass;
        private String directiveStyleClass;
        private String quotedStyleClass;
        private String regexStyleClass;
        private String linkTargetStyleClass;
        private String altStyleClass;
        private String innerAltStyleClass;
        private String valueExpStyleClass;
        private String propsStyleClass;

        private final CodeArea area;

        private PLFHighlighter(CodeArea area)
        {
            this.area = area;
            initStyleClasses();
        }

        private void initStyleClasses()
        {
            defaultStyleClass = "default";
            orangeStyleClass = "orange";
            redStyleClass = "red";
            pinkStyleClass = "pink";
            directiveStyleClass = "directive";
            quotedStyleClass = "quoted";
            regexStyleClass = "regex";
            linkTargetStyleClass = "link_target";
            altStyleClass = "alt";
            innerAltStyleClass = "inner_alt";
            valueExpStyleClass = "value_exp";
            propsStyleClass = "props";
        }

        @Override
        public void enterDocument(PlfParser.DocumentContext ctx)
        {
            // Paints the span from the first to the last token with the default class, which
            // resets the colours left by the previous parse. Text outside that span keeps whatever
            // class it already had.
            styleRange(ctx, defaultStyleClass);
        }

        @Override
        public void exitDocument(PlfParser.DocumentContext ctx)
        {
            //nothing
        }

        @Override
        public void enterDirectiveBlock(PlfParser.DirectiveBlockContext ctx)
        {
            // styleContext colours only the tokens themselves, so text between tokens keeps the
            // default class.
            styleContext(ctx, directiveStyleClass);

        }

        @Override
        public void enterDirective(PlfParser.DirectiveContext ctx)
        {
            styleContext(ctx, directiveStyleClass);

        }

        @Override
        public void enterHeaderName(PlfParser.HeaderNameContext ctx)
        {
            styleContext(ctx, propsStyleClass);
        }

        @Override
        public void enterHeaderValue(PlfParser.HeaderValueContext ctx)
        {
            styleContext(ctx, propsStyleClass);
        }

        @Override
        public void enterProperty(PlfParser.PropertyContext ctx)
        {
            styleContext(ctx, directiveStyleClass);
        }

        @Override
        public void enterPropertyValue(PlfParser.PropertyValueContext ctx)
        {
            styleContext(ctx, propsStyleClass);
        }

        @Override public void enterLinkTargetContent(PlfParser.LinkTargetContentContext ctx)
        {
            styleRange(ctx, propsStyleClass);
        }

        @Override
        public void enterLinkTarget(PlfParser.LinkTargetContext ctx)
        {
            styleContext(ctx, propsStyleClass);
        }

        @Override
        public void enterAlt(PlfParser.AltContext ctx)
        {
            // styleRange covers the whole span, including anything between the tokens of the
            // alternative.
            styleRange(ctx, altStyleClass);
        }

        @Override
        public void enterInnerAlt(PlfParser.InnerAltContext ctx)
        {
            styleRange(ctx, altStyleClass);
        }

        @Override
        public void enterQuoted(PlfParser.QuotedContext ctx)
        {
            styleRange(ctx, quotedStyleClass);
        }

        @Override
        public void enterRegex(PlfParser.RegexContext ctx)
        {
            styleRange(ctx, regexStyleClass);
        }

        @Override
        public void enterValueExp(PlfParser.ValueExpContext ctx)
        {
            styleRange(ctx, valueExpStyleClass);
        }

        @Override
        public void enterValueExpTerm(PlfParser.ValueExpTermContext ctx)
        {
            styleRange(ctx, valueExpStyleClass);
        }

        @Override
        public void enterValueExpArg(PlfParser.ValueExpArgContext ctx)
        {
            styleRange(ctx, valueExpStyleClass);
        }

        @Override
        public void enterLinkTargetRef(PlfParser.LinkTargetRefContext ctx)
        {
            // Both the list form and the single form are checked, and every name found gets the
            // link-target class. The rest of the reference keeps the class it already has.
            List<TerminalNode> results = ctx.targetNames();
            if (results != null && !results.isEmpty())
            {
                for (TerminalNode terminalNode : results)
                {
                    styleTerminal(terminalNode, linkTargetStyleClass);
                }
            }

            TerminalNode result = ctx.targetName();
            if (result != null)
            {
                styleTerminal(result, linkTargetStyleClass);
            }
        }

        /**
         * ANTLR stop indexes are inclusive while setStyleClass takes an exclusive end, hence the
         * +1. For example, tokens from offset 10 to 14 give the range [10, 15). A span with a
         * negative length is skipped. A missing start or stop token raises NullPointerException,
         * which is caught and logged, and that rule is left unstyled.
         */
        private void styleRange(ParserRuleContext ctx, String styleClass)
        {
            CodeArea area = this.area;

            try
            {
                int start = ctx.getStart().getStartIndex();
                int stop = ctx.getStop().getStopIndex() + 1;
                int delta = stop - start;
                if (delta < 0)
                {
                    return;
                }

                area.setStyleClass(start, stop, styleClass);
            }
            catch (NullPointerException ex)
            {
                System.out.println("nullctx: " + ctx.getText() + " class:" + ctx.getClass());
            }
        }

        private void styleContext(ParserRuleContext ctx, String styleClass)
        {
            styleTree(ctx, area, styleClass);
        }

        /**
         * Walks the subtree recursively and styles each real token. Error-recovery nodes are
         * skipped. The delta > 0 test drops zero-length tokens: an end-of-file token at offset 20
         * has start 20 and stop 19, giving delta 0.
         */
        private void styleTree(ParserRuleContext ctx, CodeArea area, String styleClass)
        {
            int start = ctx.getStart().getStartIndex();
            int stop = ctx.getStop() == null ? start : ctx.getStop().getStopIndex() + 1;
            int delta0 = stop - start;

            for (int i = 0; i < ctx.getChildCount(); i++)
            {
                ParseTree parseTree = ctx.getChild(i);

                if (parseTree instanceof TerminalNode)
                {
                    if (!(parseTree instanceof ErrorNode))
                    {
                        Token symbol = ((TerminalNode)parseTree).getSymbol();
                        int start2 = symbol.getStartIndex();
                        int stop2 = symbol.getStopIndex() + 1;
                        int delta = stop2 - start2;
                        if (delta > 0)
                        {
                            area.setStyleClass(start2, stop2, styleClass);
                        }
                    }
                }
                else if (parseTree instanceof ParserRuleContext)
                {
                    styleTree((ParserRuleContext)parseTree, area, styleClass);
                }
                else
                {
                    System.err.println("Didn't cover for " + parseTree.getClass());
                }
            }
        }

        /**
         * Styles a single token with the same conversion from inclusive stop to exclusive end that
         * styleRange uses.
         */
        private void styleTerminal(TerminalNode terminalNode, String styleClass)
        {
            CodeArea area = this.area;
            int start = terminalNode.getSymbol().getStartIndex();
            int stop = terminalNode.getSymbol().getStopIndex() + 1;
            int delta = stop - start;
            if (delta < 0)
            {
                return;
            }

            area.setStyleClass(start, stop, styleClass);
        }
    }
}
