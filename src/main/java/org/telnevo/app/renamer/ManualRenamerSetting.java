package org.telnevo.app.renamer;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javafx.collections.ObservableList;

import org.telnevo.app.objects.BatchNamingPreviewObject;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.utils.CaseChange;

/**
 * Renames batches from their source URLs. Each rule pairs a URL pattern (a regular expression
 * searched in the URL) with a rename expression; the first rule whose pattern is found renames
 * the batch. The expression's placeholders, for https://www.site.com/user/?a=1&b=2:
 * {urlhost} = www.site.com, {urlpath} = user/, {urlparams} = a=1&b=2, {urlsegment:n} (1 is the
 * host, 2 = user), {urlparam_name:n} (1 = a) and {urlparam_val:n} (2 = 2). Batches whose name is
 * still the default (all digits) count as not yet named by the user.
 */
public class ManualRenamerSetting extends RenamerSetting {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(urlhost|urlpath|urlparams|urlsegment|urlparam_name|urlparam_val)(?::(\\d+))?\\}");

    private List<Rule> rules = new ArrayList<>();
    private boolean excludeNamed;

    public void setRules(List<Rule> rules) {
        this.rules = rules;
    }

    public void setExcludeNamed(boolean excludeNamed) {
        this.excludeNamed = excludeNamed;
    }

    @Override
    public void applyNames(List<WFDownloadBatch> batches) {
        applyRenames(batches, rules);
    }

    /**
     * Sets the new name of each row that a rule renames.
     */
    public void previewRenames(ObservableList<BatchNamingPreviewObject> rows, List<Rule> rules) {
        for (BatchNamingPreviewObject row : rows) {
            if (excludeNamed && isNamed(row.getCurrentName())) {
                continue;
            }
            String newName = rename(row.getSourceUrl(), rules);
            if (newName != null) {
                row.setNewName(newName);
            }
        }
    }

    public void applyRenames(List<WFDownloadBatch> batches, List<Rule> rules) {
        for (WFDownloadBatch batch : batches) {
            if (excludeNamed && isNamed(batch.getBatchName())) {
                continue;
            }
            String newName = rename(batch.getSourcePageUrl(), rules);
            if (newName != null) {
                batch.setBatchName(newName);
            }
        }
    }

    private static boolean isNamed(String name) {
        return name != null && !name.matches("\\d+");
    }

    /**
     * The new name from the first matching rule with a rename expression, or null.
     */
    private static String rename(String url, List<Rule> rules) {
        if (url == null || url.trim().isEmpty() || rules == null) {
            return null;
        }
        for (Rule rule : rules) {
            String pattern = rule.getUrlPattern();
            String expression = rule.getRenameExpression();
            if (pattern == null || pattern.trim().isEmpty() || expression == null || expression.trim().isEmpty()) {
                continue;
            }
            Pattern compiled;
            try {
                compiled = Pattern.compile(pattern.trim());
            } catch (PatternSyntaxException e) {
                // the preview runs on every key typed, so a pattern may not be a valid regex yet
                continue;
            }
            if (compiled.matcher(url).find()) {
                String name = expand(expression.trim(), url).trim();
                return name.isEmpty() ? null : CaseChange.applyCase(name, rule.caseChange);
            }
        }
        return null;
    }

    private static String expand(String expression, String url) {
        URI uri;
        try {
            uri = URI.create(url.trim());
        } catch (IllegalArgumentException e) {
            return expression;
        }
        String host = uri.getHost() == null ? "" : uri.getHost();
        String path = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/", "");
        String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();

        List<String> segments = new ArrayList<>();
        segments.add(host);
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                segments.add(s);
            }
        }
        List<String> names = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            names.add(eq < 0 ? pair : pair.substring(0, eq));
            values.add(eq < 0 ? "" : pair.substring(eq + 1));
        }

        Matcher m = PLACEHOLDER.matcher(expression);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            int n = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
            String value;
            switch (m.group(1)) {
                case "urlhost":
                    value = host;
                    break;
                case "urlpath":
                    value = path;
                    break;
                case "urlparams":
                    value = query;
                    break;
                case "urlsegment":
                    value = item(segments, n);
                    break;
                case "urlparam_name":
                    value = item(names, n);
                    break;
                default:
                    value = item(values, n);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String item(List<String> list, int oneBasedIndex) {
        return oneBasedIndex >= 1 && oneBasedIndex <= list.size() ? list.get(oneBasedIndex - 1) : "";
    }

    /**
     * A URL pattern with its rename expression and the case change applied to the result.
     */
    public static class Rule {

        private String urlPattern;
        private String renameExpression;
        private CaseChange caseChange = CaseChange.NO_CASE_CHANGE;

        public String getUrlPattern() {
            return urlPattern;
        }

        public void setUrlPattern(String urlPattern) {
            this.urlPattern = urlPattern;
        }

        public String getRenameExpression() {
            return renameExpression;
        }

        public void setRenameExpression(String renameExpression) {
            this.renameExpression = renameExpression;
        }

        public void setCaseChange(CaseChange caseChange) {
            this.caseChange = caseChange;
        }
    }
}
