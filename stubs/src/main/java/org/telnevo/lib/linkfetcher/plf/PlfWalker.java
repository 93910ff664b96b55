// Stand-in for the outside library org.telnevo.lib (not served by any registry): parses PLF code, walks the
// parse tree for a listener (the code editor's highlighter), and turns it into the fetch definition
// (site properties, strategies, steps and link targets) that PLFLinkFetcher runs.
package org.telnevo.lib.linkfetcher.plf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.telnevo.lib.linkfetcher.plf.grammar.PlfLexer;
import org.telnevo.lib.linkfetcher.plf.grammar.PlfListener;
import org.telnevo.lib.linkfetcher.plf.grammar.PlfParser;

public class PlfWalker {

    /** Parses the text, tolerating errors (the user may be typing), and walks the tree for the listener. */
    public static void walk(String code, PlfListener listener) {
        ParseTreeWalker.DEFAULT.walk(listener, parse(code, null));
    }

    /**
     * Parses PLF code. Syntax errors are added to the list as "line L:C message" when one is given,
     * and are otherwise dropped.
     */
    static PlfParser.DocumentContext parse(String code, List<String> errors) {
        PlfLexer lexer = new PlfLexer(CharStreams.fromString(code == null ? "" : code));
        PlfParser parser = new PlfParser(new CommonTokenStream(lexer));
        lexer.removeErrorListeners();
        parser.removeErrorListeners();
        if (errors != null) {
            BaseErrorListener collector = new BaseErrorListener() {
                @Override
                public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
                        int charPositionInLine, String msg, RecognitionException e) {
                    errors.add("line " + line + ":" + charPositionInLine + " " + msg);
                }
            };
            lexer.addErrorListener(collector);
            parser.addErrorListener(collector);
        }
        return parser.document();
    }

    /** The fetch definition of code that parses without errors. */
    static Program toProgram(String code) {
        PlfParser.DocumentContext doc = parse(code, null);
        Program program = new Program();
        if (doc.directiveBlock() != null) {
            for (PlfParser.PropertyContext property : doc.directiveBlock().property()) {
                readProperty(property, program.properties);
            }
        }
        for (PlfParser.AltContext alt : doc.alt()) {
            Strategy strategy = new Strategy();
            for (PlfParser.DirectiveContext directive : alt.directive()) {
                String name = directive.AT_NAME().getText().substring(1);
                Map<String, String> headers = new LinkedHashMap<>();
                for (PlfParser.HeaderContext header : directive.header()) {
                    headers.put(header.headerName().getText(), headerValue(header.headerValue()));
                }
                if ("label".equals(name)) {
                    strategy.id = headers.get("id");
                    strategy.label = headers.get("label");
                    strategy.urlRegex = headers.get("urlregex");
                } else if ("onlyMatchingUrlsAllowed".equals(name)) {
                    program.onlyMatchingUrlsAllowed = true;
                } else {
                    program.ignoredDirectives.add(name);
                }
            }
            for (PlfParser.InnerAltContext innerAlt : alt.innerAlt()) {
                strategy.steps.add(readStep(innerAlt));
            }
            program.strategies.add(strategy);
        }
        return program;
    }

    private static void readProperty(PlfParser.PropertyContext property, Map<String, String> into) {
        String name = property.AT_NAME().getText().substring(1);
        PlfParser.PropertyValueContext value = property.propertyValue();
        if (value.LBRACE() != null) {
            for (PlfParser.PropertyPairContext pair : value.propertyPair()) {
                into.put(name + "." + pair.name().getText(), valueExp(pair.valueExp()));
            }
        } else if (value.quoted() != null) {
            into.put(name, unquote(value.quoted()));
        } else if (value.regex() != null) {
            into.put(name, regex(value.regex()));
        } else {
            into.put(name, words(value.getText(), value.WORD()));
        }
    }

    private static Step readStep(PlfParser.InnerAltContext innerAlt) {
        Step step = new Step();
        step.gotoSelector = innerAlt.quoted() == null ? null : unquote(innerAlt.quoted());
        for (PlfParser.LinkTargetContentContext content : innerAlt.linkTargetContent()) {
            Target target = new Target();
            if (content.NEXTPAGE() != null) {
                target.kind = TargetKind.NEXT_PAGE;
                target.selector = unquote(content.quoted());
            } else if (content.ONLY() != null) {
                target.kind = TargetKind.ONLY_LINKS;
            } else if (content.CUSTOMHANDLER() != null) {
                target.kind = TargetKind.CUSTOM_HANDLER;
                target.handlerName = unquote(content.quoted());
                for (PlfParser.ValueExpContext exp : content.valueExp()) {
                    for (PlfParser.ValueExpTermContext term : exp.valueExpTerm()) {
                        if (term.valueExpArg() != null) {
                            target.handlerArgs.put(unquote(term.valueExpArg().quoted(0)), unquote(term.valueExpArg().quoted(1)));
                        }
                    }
                }
            } else {
                target.kind = TargetKind.LINKS;
                PlfParser.LinkTargetContext linkTarget = content.linkTarget();
                target.target = linkTarget.DOT_ATTR() != null ? linkTarget.getText()
                        : String.join(" ", linkTarget.name().stream().map(n -> n.getText()).toArray(String[]::new));
            }
            if (content.regex() != null) {
                target.regex = regex(content.regex());
                target.notMatching = content.NOT() != null;
            }
            for (PlfParser.ModifierContext modifier : content.modifier()) {
                target.modifiers.add(modifier.getText());
            }
            if (content.linkTargetRef() != null) {
                for (TerminalNode name : content.linkTargetRef().targetNames()) {
                    target.refs.add(name.getText());
                }
            }
            step.targets.add(target);
        }
        return step;
    }

    private static String headerValue(PlfParser.HeaderValueContext value) {
        if (value.quoted() != null) {
            return unquote(value.quoted());
        }
        if (value.regex() != null) {
            return regex(value.regex());
        }
        return value.getText();
    }

    private static String valueExp(PlfParser.ValueExpContext exp) {
        List<String> parts = new ArrayList<>();
        for (PlfParser.ValueExpTermContext term : exp.valueExpTerm()) {
            if (term.quoted() != null) {
                parts.add(unquote(term.quoted()));
            } else if (term.regex() != null) {
                parts.add(regex(term.regex()));
            } else if (term.valueExpArg() != null) {
                parts.add(unquote(term.valueExpArg().quoted(0)) + "=" + unquote(term.valueExpArg().quoted(1)));
            } else {
                parts.add(term.getText());
            }
        }
        return String.join(" ", parts);
    }

    private static String words(String text, List<TerminalNode> words) {
        if (words.size() < 2) {
            return text;
        }
        return String.join(" ", words.stream().map(TerminalNode::getText).toArray(String[]::new));
    }

    /** 'text' or "text" without the quotes, with backslash escapes resolved. */
    static String unquote(PlfParser.QuotedContext quoted) {
        String text = quoted.getText();
        return text.substring(1, text.length() - 1).replaceAll("\\\\(.)", "$1");
    }

    /** #regex# without the hashes; \# stands for #. */
    static String regex(PlfParser.RegexContext regex) {
        String text = regex.getText();
        return text.substring(1, text.length() - 1).replace("\\#", "#");
    }

    /** A whole PLF program: the @directive properties and the strategies separated by 'or'. */
    static class Program {
        /** e.g. id, site, pagination.mode, pagination.filterRegex */
        final Map<String, String> properties = new LinkedHashMap<>();
        final List<Strategy> strategies = new ArrayList<>();
        final Set<String> ignoredDirectives = new LinkedHashSet<>();
        boolean onlyMatchingUrlsAllowed;
    }

    /** One 'or' alternative: its @label header and its 'else' steps. */
    static class Strategy {
        String id;
        String label;
        String urlRegex;
        final List<Step> steps = new ArrayList<>();

        @Override
        public String toString() {
            if (id == null && label == null) {
                return "strategy";
            }
            return "strategy " + (id != null ? id : "") + (label != null ? " (" + label + ")" : "");
        }
    }

    /** One '[goto ...] fetch ...' part. */
    static class Step {
        String gotoSelector;
        final List<Target> targets = new ArrayList<>();
    }

    enum TargetKind { LINKS, NEXT_PAGE, ONLY_LINKS, CUSTOM_HANDLER }

    /** One comma-separated item after 'fetch'. */
    static class Target {
        TargetKind kind;
        String target; // e.g. images, thumbnail links, img_src, .attribute_href
        String selector; // nextpage location
        String regex;
        boolean notMatching;
        String handlerName;
        final Map<String, String> handlerArgs = new LinkedHashMap<>();
        final Set<String> modifiers = new LinkedHashSet<>();
        final List<String> refs = new ArrayList<>(); // {via label ...}
    }
}
