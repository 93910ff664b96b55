// Stand-in for the outside library org.telnevo.lib (not served by any registry): parser of the
// small script language coloured by the app's Swing code highlighter. A split grammar, so that the
// generated listener is ScriptParserBaseListener and the hand-written ScriptBaseListener (with the
// mark* hooks the highlighter overrides) can sit on top of it.
parser grammar ScriptParser;

options { contextSuperClass = ScriptRuleContext; }

// Same order as the rules of ScriptLexer.g4.
tokens {
    LINE_COMMENT, BLOCK_COMMENT, TEXT_BLOCK, DQ_STRING, SQ_STRING, DECL_KW, CONTROL_KW, MODIFIER_KW,
    KEYWORD, NUMBER, VARIABLE, OPT_VARIABLE, ID, OPERATOR, LPAREN, RPAREN, COMMA, DOT, SEMI, PUNCT,
    WS, OTHER
}

@members {
    /** Base of every rule context; adds the variable accessors read by the highlighter. */
    public static class ScriptRuleContext extends ParserRuleContext {
        public ScriptRuleContext() { }

        public ScriptRuleContext(ParserRuleContext parent, int invokingState) {
            super(parent, invokingState);
        }

        public List<TerminalNode> variables() {
            return getTokens(VARIABLE);
        }

        public TerminalNode optionalVariable() {
            return getToken(OPT_VARIABLE, 0);
        }
    }
}

script       : (comment | statement)* EOF ;
statement    : element+ SEMI? | SEMI ;
element      : declaration | control | keyword | modifier | functionCall | variable | reference
             | string | textBlock | quoted | number | operator | group | COMMA | DOT | PUNCT | OTHER ;
group        : LPAREN element* RPAREN ;
declaration  : DECL_KW ID? ;
control      : CONTROL_KW ;
keyword      : KEYWORD ;
modifier     : MODIFIER_KW ;
functionCall : functionName group ;
functionName : ID ;
variable     : VARIABLE (DOT VARIABLE)* | OPT_VARIABLE ;
reference    : ID (DOT ID)* ;
string       : DQ_STRING ;
textBlock    : TEXT_BLOCK ;
quoted       : SQ_STRING ;
number       : NUMBER ;
operator     : OPERATOR ;
comment      : lineComment | blockComment ;
lineComment  : LINE_COMMENT ;
blockComment : BLOCK_COMMENT ;
