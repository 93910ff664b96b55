// Stand-in for the outside library org.telnevo.lib (not served by any registry): grammar of the
// PLF link-fetch language run by PLFLinkFetcher and coloured by the app's code editor.
grammar Plf;

options { contextSuperClass = PlfRuleContext; }

@parser::members {
    /** Base of every rule context; adds the target-name accessors read by the code editor. */
    public static class PlfRuleContext extends ParserRuleContext {
        public PlfRuleContext() { }

        public PlfRuleContext(ParserRuleContext parent, int invokingState) {
            super(parent, invokingState);
        }

        /** All target names of a {via label ...} reference. */
        public List<TerminalNode> targetNames() {
            List<TerminalNode> names = new ArrayList<>();
            names.addAll(getTokens(NUMBER));
            names.addAll(getTokens(WORD));
            names.sort(Comparator.comparingInt(n -> n.getSymbol().getTokenIndex()));
            return names;
        }

        /** The target name when the reference names a single target, else null. */
        public TerminalNode targetName() {
            List<TerminalNode> names = targetNames();
            return names.size() == 1 ? names.get(0) : null;
        }
    }
}

@parser::header {
import java.util.Comparator;
}

document          : directiveBlock? alt (OR alt)* EOF ;

directiveBlock    : AT_DIRECTIVE LBRACK property* RBRACK ;
property          : AT_NAME COLON propertyValue ;
propertyValue     : quoted | regex | URL | NUMBER | WORD+ | LBRACE propertyPair* RBRACE ;
propertyPair      : name COLON valueExp ;

alt               : directive* innerAlt (ELSE innerAlt)* SEMI ;
directive         : AT_NAME (LBRACK header (COMMA header)* RBRACK)? ;
header            : headerName EQ headerValue ;
headerName        : name ;
headerValue       : quoted | regex | NUMBER | URL | name ;

innerAlt          : (GOTO quoted)? FETCH UNFIXED? linkTargetContent (COMMA linkTargetContent)* ;
linkTargetContent : ALL? linkTarget (NOT? MATCHING regex)? modifier* linkTargetRef?
                  | NEXTPAGE LOCATION quoted modifier* linkTargetRef?
                  | ONLY LINKS NOT? MATCHING regex modifier* linkTargetRef?
                  | VIA CUSTOMHANDLER quoted (WITH LBRACK valueExp (COMMA valueExp)* RBRACK)? modifier* linkTargetRef?
                  ;
linkTarget        : DOT_ATTR | name+ ;
modifier          : INDIRECTLY | PROGRAMMATICALLY | FOLLOW_NEXT_PAGES | UNFIXED ;
linkTargetRef     : LBRACE VIA LABEL (NUMBER | WORD) (COMMA (NUMBER | WORD))* RBRACE ;

valueExp          : valueExpTerm+ ;
valueExpTerm      : valueExpArg | name | quoted | regex | NUMBER ;
valueExpArg       : quoted EQ quoted ;

quoted            : SQ_STRING | DQ_STRING ;
regex             : REGEX ;
name              : WORD | LINKS | LABEL | ALL | LOCATION ;

FETCH             : 'fetch' ;
ALL               : 'all' ;
GOTO              : 'goto' ;
ELSE              : 'else' ;
OR                : 'or' ;
NOT               : 'not' ;
MATCHING          : 'matching' ;
NEXTPAGE          : 'nextpage' ;
LOCATION          : 'location' ;
ONLY              : 'only' ;
LINKS             : 'links' ;
VIA               : 'via' ;
LABEL             : 'label' ;
CUSTOMHANDLER     : 'customhandler' ;
WITH              : 'with' ;
UNFIXED           : 'unfixed' ;
INDIRECTLY        : 'indirectly' ;
PROGRAMMATICALLY  : 'programmatically' ;
FOLLOW_NEXT_PAGES : 'followNextPagesOfNextPages' ;

AT_DIRECTIVE      : '@directive' ;
AT_NAME           : '@' [a-zA-Z_] [a-zA-Z0-9_]* ;
URL               : [a-zA-Z]+ '://' ~[ \t\r\n\]},;]+ ;
DOT_ATTR          : '.' [a-zA-Z_] [a-zA-Z0-9_-]* ;
REGEX             : '#' ('\\#' | ~'#')* '#' ;
SQ_STRING         : '\'' ('\\' . | ~['\\])* '\'' ;
DQ_STRING         : '"' ('\\' . | ~["\\])* '"' ;
NUMBER            : [0-9]+ ;
WORD              : [a-zA-Z_] [a-zA-Z0-9_]* ;

LBRACK            : '[' ;
RBRACK            : ']' ;
LBRACE            : '{' ;
RBRACE            : '}' ;
EQ                : '=' ;
COMMA             : ',' ;
SEMI              : ';' ;
COLON             : ':' ;

BLOCK_COMMENT     : '/*' .*? '*/' -> skip ;
WS                : [ \t\r\n]+ -> skip ;
