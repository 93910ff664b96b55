/*
 * Syntax-colours a Swing JTextPane by passing its whole text and a ScriptBaseListener subclass to
 * ScriptWalker.walk. The listener's mark callbacks apply fixed-colour character styles to the
 * token ranges they receive. A DocumentListener reschedules a full re-highlight on the event
 * thread after every insertion or removal. A shared busy flag blocks re-entry: a mark callback
 * that arrives while another mark is running is skipped, and the listener ignores edits made while
 * busy is set.
 */
package org.telnevo.app.ui.misc;

import java.awt.Color;
import java.awt.Font;
import java.util.List;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.telnevo.lib.linkfetcher.script.ScriptWalker;
import org.telnevo.lib.linkfetcher.script.grammar.ScriptBaseListener;
import org.telnevo.lib.linkfetcher.script.grammar.ScriptParser;

public class CodeEditorHighlighter {
    /**
     * Owns the pane and the styles; the document listener reads its busy flag to tell its own work
     * apart from user edits.
     */
    private final PLFHighlighter highlighter;

    /**
     * Kept so the same listener instance stays referenced after it is registered on the pane's
     * document.
     */
    private DocumentListener documentListener;

    public CodeEditorHighlighter(JTextPane textPane, Font font) {
        highlighter = new PLFHighlighter(textPane, font);
        attachDocumentListener(textPane);
    }

    /**
     * Only insertions and removals trigger a re-highlight. Each edit queues its own full pass over
     * the whole text, so fast typing can queue several passes.
     */
    private void attachDocumentListener(JTextPane pane){
         documentListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                // Edits that arrive while a mark is in progress are not rescheduled.
                if(highlighter.busy) {
                    return;
                }
                scheduleHighlight(pane);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                if(highlighter.busy) {
                    return;
                }
                scheduleHighlight(pane);
            }

            // Left empty because setCharacterAttributes on a styled document reports attribute
            // changes here; reacting would make every styling pass schedule another one.
            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        };
        pane.getDocument().addDocumentListener(documentListener);
    }

    /**
     * Reads the current text at run time, not when scheduled, so a queued pass always styles the
     * latest content.
     */
    private void highlightText(JTextPane pane) {
        String text = getPaneText(pane);
        ScriptWalker.walk(text, highlighter);
    }

    private void scheduleHighlight(JTextPane pane){
        // highlighting runs later on the EDT, not inside the document listener
        SwingUtilities.invokeLater(() -> highlightText(pane));
    }

    /**
     * Re-highlights the pane given at construction, for example after content was set outside a
     * normal edit.
     */
    public void refreshHighlight(){
        System.out.println("refreshing code highlight");
        scheduleHighlight(highlighter.pane);
    }

    private String getPaneText(JTextPane pane){
        int docLen = pane.getDocument().getLength();
        try {
            return pane.getDocument().getText(0, docLen);
        } catch (BadLocationException ex) {
            // getText(0, getLength()) covers exactly the document's range, so a
            // BadLocationException is rethrown unchecked.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Each mark callback turns a parse context or token into a character offset and length in the
     * pane. It then applies a colour with replace=false, so attributes already on that text, other
     * than the ones being set, are kept.
     */
    private static class PLFHighlighter extends ScriptBaseListener {
        /**
         * Styles are built from the shared default StyleContext, so identical attribute sets can
         * be shared rather than rebuilt on each call.
         */
        private final static StyleContext styleContext = StyleContext.getDefaultStyleContext();

        private AttributeSet blackStyle;
        private AttributeSet orangeStyle;
        private AttributeSet redStyle;
        private AttributeSet pinkStyle;
        private AttributeSet greenStyle;
        private AttributeSet amberStyle;
        private AttributeSet brownStyle;
        private AttributeSet brownStyleAlt;
        private AttributeSet blueStyle;
        private AttributeSet lightBlueStyle;
        private AttributeSet greenStyleAlt;
        private AttributeSet crimsonStyle;

        /**
         * Set only for the length of one mark call and cleared in a finally block, so it is reset
         * even when styling throws.
         */
        private boolean busy;
        private JTextPane pane;
        private Font font;

        private PLFHighlighter(JTextPane textPane, Font font) {
            this.pane = textPane;
            this.font = font;

            // The font is needed by createStyle, which initStyles calls next; a null font fails
            // here instead of inside the style builder.
            if(this.font == null) {
                throw new NullPointerException("The font cannot be null");
            }

            initStyles();
        }

        /**
         * Every style carries the same font family and size and differs only in foreground colour.
         * As a result, marking a range also forces the editor font onto it.
         */
        private void initStyles() {
            blackStyle = createStyle(Color.BLACK);
            orangeStyle = createStyle(Color.ORANGE);
            redStyle = createStyle(Color.RED);
            pinkStyle = createStyle(Color.PINK);
            greenStyle = createStyle(Color.decode("#259C31"));
            amberStyle = createStyle(new Color(206, 123, 0));
            brownStyle = createStyle(Color.decode("#A52A2A"));

            brownStyleAlt = createStyle(Color.decode("#A52A2A"));

            blueStyle = createStyle(Color.BLUE);
            lightBlueStyle = createStyle(Color.decode("#ADD8E6"));
            greenStyleAlt = createStyle(Color.decode("#259C31"));

            crimsonStyle = createStyle(Color.decode("#C90231"));
        }

        /**
         * Paints a whole statement black as the base colour; more specific marks from the walk can
         * then overwrite parts of it.
         */
        public void markDefault(ScriptParser.StatementContext ctx) {
            markRange(ctx, blackStyle);
        }

        public void unmarkDefault(ScriptParser.StatementContext ctx) {
        }

        @Override
        public void markString(ScriptParser.StringContext ctx) {
            markTree(ctx, greenStyle);
        }

        public void markTextBlock(ScriptParser.TextBlockContext ctx) {
            markTree(ctx, greenStyle);
        }

        public void markKeyword(ScriptParser.KeywordContext ctx) {
            markTree(ctx, crimsonStyle);
        }

        public void markControl(ScriptParser.ControlContext ctx) {
            markTree(ctx, crimsonStyle);
        }

        public void markQuoted(ScriptParser.QuotedContext ctx) {
            markTree(ctx, greenStyle);
        }

        public void markModifier(ScriptParser.ModifierContext ctx) {
            markTree(ctx, crimsonStyle);
        }

        public void markOperator(ScriptParser.OperatorContext ctx) {
            markRange(ctx, crimsonStyle);
        }

        public void markDeclaration(ScriptParser.DeclarationContext ctx) {
            markTree(ctx, crimsonStyle);
        }

        public void markFunctionCall(ScriptParser.FunctionCallContext ctx) {
            markRange(ctx, blueStyle);
        }

        public void markFunctionName(ScriptParser.FunctionNameContext ctx) {
            markRange(ctx, blueStyle);
        }

        public void markNumber(ScriptParser.NumberContext ctx) {
            markRange(ctx, amberStyle);
        }

        public void markReference(ScriptParser.ReferenceContext ctx) {
            markRange(ctx, brownStyle);
        }

        public void markComment(ScriptParser.CommentContext ctx) {
            markRange(ctx, greenStyleAlt);
        }

        public void markLineComment(ScriptParser.LineCommentContext ctx) {
            markRange(ctx, greenStyleAlt);
        }

        public void markBlockComment(ScriptParser.BlockCommentContext ctx){
            markRange(ctx, greenStyleAlt);
        }

        /**
         * Colours each variable token and the optional variable, if there is one, separately. Each
         * markTerminal call sets and clears busy on its own, so the calls in this loop do not
         * block one another.
         */
        public void markVariables(ScriptParser.VariableContext ctx) {
            List<TerminalNode> vars = ctx.variables();
            if(vars != null && !vars.isEmpty()) {
                for (TerminalNode var : vars) {
                    markTerminal(var, brownStyleAlt);
                }
            }


            TerminalNode opVar = ctx.optionalVariable();
            if(opVar != null) {
                markTerminal(opVar, brownStyleAlt);
            }
        }

        /**
         * addAttribute returns a new immutable set each time, so the result is reassigned at every
         * step. Family, then size, then foreground colour.
         */
        private AttributeSet createStyle(Color color) {
            String fontName = this.font.getFontName();
            AttributeSet set = styleContext.addAttribute(styleContext.getEmptySet(), StyleConstants.FontFamily, fontName);
            set = styleContext.addAttribute(set, StyleConstants.FontSize, this.font.getSize());
            return styleContext.addAttribute(set, StyleConstants.Foreground, color);
        }

        /**
         * Colours one continuous span from the context's first token start to its last token end,
         * including any whitespace or comments between them.
         */
        private void markRange(ParserRuleContext ctx, AttributeSet style) {
            JTextPane pane = this.pane;
            if(busy) {
                return; //don't bother with recursive markings
            }

            try{
                busy = true;
                final int i = ctx.getStart().getStartIndex();
                // The length is inclusive of the stop index: a start of 10 and a stop of 14 gives
                // 14 + 1 - 10 = 5 characters.
                final int j = ctx.getStop().getStopIndex() + 1 - i;
                // A context whose stop token lies before its start token gives a negative length
                // and is skipped. A zero length passes through and styles nothing.
                if(j < 0) {
                    return;
                }

                StyledDocument styledDoc = pane.getStyledDocument();
                styledDoc.setCharacterAttributes(i, j, style, false);
            } catch (NullPointerException ex) {
                System.out.println("nullctx: " + ctx.getText() + " class:" + ctx.getClass());
            } finally {
                busy = false;
            }
        }

        private void markChildren(ParserRuleContext ctx, AttributeSet style) {
            JTextPane pane = this.pane;
            if(busy) {
                return; //don't bother with recursive markings
            }

            try{
                busy = true;
                int i = ctx.getStart().getStartIndex();
                int j = ctx.getStop().getStopIndex() + 1 - i;


                StyledDocument styledDoc = pane.getStyledDocument();

                styledDoc.setCharacterAttributes(i, j, blackStyle, false);

                int count = ctx.getChildCount();
                for(int idx = 0; idx < count; idx++) {
                    boolean processed = false;
                    ParseTree child = ctx.getChild(idx);
                    if(child instanceof TerminalNode) {
                        if(!(child instanceof ErrorNode)) {
                            TerminalNode node =(TerminalNode) child;
                            Token symbol = node.getSymbol();
                            i = symbol.getStartIndex();
                            j = symbol.getStopIndex() + 1 - i;
                            processed = true;
                        }
                    } else if(child instanceof ParserRuleContext) {
                        ParserRuleContext childCtx = (ParserRuleContext) child;
                        i = childCtx.getStart().getStartIndex();
                        j = childCtx.getStop().getStopIndex() + 1 - i;
                        processed = true;
                    } else {
                        System.err.println("Didn't cover for " + child.getClass());
                    }

                    if(j > 0 && processed) {
                        styledDoc.setCharacterAttributes(i, j, style, false);
                        MutableAttributeSet inputAttributes = ((StyledEditorKit) pane.getEditorKit()).getInputAttributes();
                        inputAttributes.removeAttributes(style);
                    }
                }
            } finally {
                busy = false;
            }
        }

        /**
         * Unlike markRange, this colours only the tokens themselves. Gaps between tokens inside
         * the context are reset to black.
         */
        private void markTree(ParserRuleContext ctx, AttributeSet style) {
            JTextPane pane = this.pane;
            if(busy) {
                return; //don't bother with recursive markings
            }

            try{
                busy = true;
                markTreeIn(ctx, pane, style);
            } finally {
                busy = false;
            }
        }

        //nested recursive calls
        private void markTreeIn(ParserRuleContext ctx, JTextPane pane, AttributeSet style) {
            // A missing stop token gives length 0, which skips the black reset below but still
            // visits the children.
            int i = ctx.getStart().getStartIndex();
            Token stop = ctx.getStop();
            int j = stop == null ? 0 : stop.getStopIndex() + 1 - i;

            StyledDocument styledDoc = pane.getStyledDocument();

            // Resets the whole span to black first, so text between the coloured tokens does not
            // keep a colour from an earlier pass.
            if(j > 0) {
                styledDoc.setCharacterAttributes(i, j, blackStyle, false);
            }

            // Terminal tokens are coloured directly, and rule children are handled by recursion.
            // Error nodes are left with the black reset.
            int count = ctx.getChildCount();
            for(int idx = 0; idx < count; idx++) {
                ParseTree child = ctx.getChild(idx);
                if(child instanceof TerminalNode) {
                    if(!(child instanceof ErrorNode)) {
                        TerminalNode node =(TerminalNode) child;
                        Token symbol = node.getSymbol();
                        i = symbol.getStartIndex();
                        j = symbol.getStopIndex() + 1 - i;

                        if(j > 0) {
                            styledDoc.setCharacterAttributes(i, j, style, false);
                            // Removing the colour from the editor kit's input attributes keeps
                            // newly typed text from taking on the token's colour.
                            MutableAttributeSet inputAttributes = ((StyledEditorKit) pane.getEditorKit()).getInputAttributes();
                            inputAttributes.removeAttributes(style);
                        }
                    }
                } else if(child instanceof ParserRuleContext) {
                    ParserRuleContext childCtx = (ParserRuleContext) child;
                    // The recursion has no busy check of its own, because the busy flag from the
                    // outer markTree stays set for the whole subtree.
                    markTreeIn(childCtx, pane, style);
                } else {
                    System.err.println("Didn't cover for " + child.getClass());
                }
            }
        }

        /**
         * Styles a single token and then clears the colour from the input attributes, the same way
         * markTreeIn does for each token.
         */
        private void markTerminal(TerminalNode node, AttributeSet style) {
            JTextPane pane = this.pane;
            if(busy) {
                return; //don't bother with recursive markings
            }

            try{
                busy = true;
                final int i = node.getSymbol().getStartIndex();
                // Token indexes are inclusive, so a one-character token with start 7 and stop 7
                // gives length 1.
                final int j = node.getSymbol().getStopIndex() + 1 - i;
                if(j < 0) {
                    return;
                }

                StyledDocument styledDoc = pane.getStyledDocument();
                styledDoc.setCharacterAttributes(i, j, style, false);

                MutableAttributeSet inputAttributes = ((StyledEditorKit) pane.getEditorKit()).getInputAttributes();
                inputAttributes.removeAttributes(style);
            } finally {
                busy = false;
            }
        }

    }
}
