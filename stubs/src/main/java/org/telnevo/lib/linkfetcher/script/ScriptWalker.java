// Stand-in for the outside library org.telnevo.lib (not served by any registry): parses script text and
// drives the mark* hooks of a ScriptBaseListener over its parse tree.
package org.telnevo.lib.linkfetcher.script;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.telnevo.lib.linkfetcher.script.grammar.ScriptBaseListener;
import org.telnevo.lib.linkfetcher.script.grammar.ScriptLexer;
import org.telnevo.lib.linkfetcher.script.grammar.ScriptParser;

public class ScriptWalker {

    /** Error tolerant: the text may be half typed. */
    public static void walk(String text, ScriptBaseListener listener) {
        ScriptLexer lexer = new ScriptLexer(CharStreams.fromString(text == null ? "" : text));
        ScriptParser parser = new ScriptParser(new CommonTokenStream(lexer));
        lexer.removeErrorListeners();
        parser.removeErrorListeners();
        ParseTreeWalker.DEFAULT.walk(listener, parser.script());
    }
}
