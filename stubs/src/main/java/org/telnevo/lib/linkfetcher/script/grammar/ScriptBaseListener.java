// Stand-in for the outside library org.telnevo.lib (not served by any registry): listener of the script
// grammar whose hooks are named mark* (entering a rule) and unmarkDefault (leaving a statement); all
// do nothing until overridden.
package org.telnevo.lib.linkfetcher.script.grammar;

public class ScriptBaseListener extends ScriptParserBaseListener {

    public void markDefault(ScriptParser.StatementContext ctx) {
    }

    public void unmarkDefault(ScriptParser.StatementContext ctx) {
    }

    public void markString(ScriptParser.StringContext ctx) {
    }

    public void markTextBlock(ScriptParser.TextBlockContext ctx) {
    }

    public void markKeyword(ScriptParser.KeywordContext ctx) {
    }

    public void markControl(ScriptParser.ControlContext ctx) {
    }

    public void markQuoted(ScriptParser.QuotedContext ctx) {
    }

    public void markModifier(ScriptParser.ModifierContext ctx) {
    }

    public void markOperator(ScriptParser.OperatorContext ctx) {
    }

    public void markDeclaration(ScriptParser.DeclarationContext ctx) {
    }

    public void markFunctionCall(ScriptParser.FunctionCallContext ctx) {
    }

    public void markFunctionName(ScriptParser.FunctionNameContext ctx) {
    }

    public void markNumber(ScriptParser.NumberContext ctx) {
    }

    public void markReference(ScriptParser.ReferenceContext ctx) {
    }

    public void markComment(ScriptParser.CommentContext ctx) {
    }

    public void markLineComment(ScriptParser.LineCommentContext ctx) {
    }

    public void markBlockComment(ScriptParser.BlockCommentContext ctx) {
    }

    public void markVariables(ScriptParser.VariableContext ctx) {
    }

    @Override
    public void enterStatement(ScriptParser.StatementContext ctx) {
        markDefault(ctx);
    }

    @Override
    public void exitStatement(ScriptParser.StatementContext ctx) {
        unmarkDefault(ctx);
    }

    @Override
    public void enterString(ScriptParser.StringContext ctx) {
        markString(ctx);
    }

    @Override
    public void enterTextBlock(ScriptParser.TextBlockContext ctx) {
        markTextBlock(ctx);
    }

    @Override
    public void enterKeyword(ScriptParser.KeywordContext ctx) {
        markKeyword(ctx);
    }

    @Override
    public void enterControl(ScriptParser.ControlContext ctx) {
        markControl(ctx);
    }

    @Override
    public void enterQuoted(ScriptParser.QuotedContext ctx) {
        markQuoted(ctx);
    }

    @Override
    public void enterModifier(ScriptParser.ModifierContext ctx) {
        markModifier(ctx);
    }

    @Override
    public void enterOperator(ScriptParser.OperatorContext ctx) {
        markOperator(ctx);
    }

    @Override
    public void enterDeclaration(ScriptParser.DeclarationContext ctx) {
        markDeclaration(ctx);
    }

    @Override
    public void enterFunctionCall(ScriptParser.FunctionCallContext ctx) {
        markFunctionCall(ctx);
    }

    @Override
    public void enterFunctionName(ScriptParser.FunctionNameContext ctx) {
        markFunctionName(ctx);
    }

    @Override
    public void enterNumber(ScriptParser.NumberContext ctx) {
        markNumber(ctx);
    }

    @Override
    public void enterReference(ScriptParser.ReferenceContext ctx) {
        markReference(ctx);
    }

    @Override
    public void enterComment(ScriptParser.CommentContext ctx) {
        markComment(ctx);
    }

    @Override
    public void enterLineComment(ScriptParser.LineCommentContext ctx) {
        markLineComment(ctx);
    }

    @Override
    public void enterBlockComment(ScriptParser.BlockCommentContext ctx) {
        markBlockComment(ctx);
    }

    @Override
    public void enterVariable(ScriptParser.VariableContext ctx) {
        markVariables(ctx);
    }
}
