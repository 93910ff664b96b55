// Stand-in for the outside library org.telnevo.lib (not served by any registry): tokens of the
// small script language coloured by the app's Swing code highlighter. The rules are kept in the
// order of the tokens{} list in ScriptParser.g4 so that both give the same token types.
lexer grammar ScriptLexer;

LINE_COMMENT  : '//' ~[\r\n]* ;
BLOCK_COMMENT : '/*' .*? '*/' ;
TEXT_BLOCK    : '"""' .*? '"""' ;
DQ_STRING     : '"' ('\\' . | ~["\\\r\n])* '"' ;
SQ_STRING     : '\'' ('\\' . | ~['\\\r\n])* '\'' ;
DECL_KW       : 'var' | 'let' | 'function' | 'class' | 'def' ;
CONTROL_KW    : 'if' | 'else' | 'for' | 'while' | 'do' | 'return' | 'break' | 'continue'
              | 'switch' | 'case' | 'try' | 'catch' | 'finally' | 'throw' ;
MODIFIER_KW   : 'const' | 'static' | 'final' | 'async' | 'public' | 'private' ;
KEYWORD       : 'true' | 'false' | 'null' | 'this' | 'new' | 'in' | 'of' | 'typeof' ;
NUMBER        : [0-9]+ ('.' [0-9]+)? ;
VARIABLE      : '$' [a-zA-Z_] [a-zA-Z0-9_]* ;
OPT_VARIABLE  : '$' [a-zA-Z_] [a-zA-Z0-9_]* '?' ;
ID            : [a-zA-Z_] [a-zA-Z0-9_]* ;
OPERATOR      : [-+*/%=<>!&|^~?:]+ ;
LPAREN        : '(' ;
RPAREN        : ')' ;
COMMA         : ',' ;
DOT           : '.' ;
SEMI          : ';' ;
PUNCT         : [{}[\]] ;
WS            : [ \t\r\n]+ -> channel(HIDDEN) ;
OTHER         : . ;
