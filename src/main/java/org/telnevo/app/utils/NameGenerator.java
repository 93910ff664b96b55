package org.telnevo.app.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telnevo.app.objects.NameSettings;
import org.telnevo.lib.linkfetcher.WebLink;

/**
 * Expands a file naming pattern such as "[#name] [##]" into numbered names: "[#name]" is the
 * custom name and "[##]" the running number, zero-padded to at least as many digits as there are
 * '#' signs (and to the digits of the largest number).
 */
public class NameGenerator {

    private static final String DEFAULT_PATTERN = "[#name] [##]";
    private static final String NAME_TOKEN = "[#name]";
    private static final Pattern NUMBER_TOKEN = Pattern.compile("\\[(#+)\\]");

    /**
     * The link property read as the custom file name when a link is downloaded.
     */
    private static final String CUSTOM_FILE_NAME = "CustomFileName";

    private final String pattern;
    private final String name;
    private final int startNumber;

    /**
     * @param startNumber the first number; null starts at 1
     */
    public NameGenerator(String pattern, String name, Integer startNumber) {
        this.pattern = pattern == null ? DEFAULT_PATTERN : pattern;
        this.name = name == null ? "" : name;
        this.startNumber = startNumber == null ? 1 : startNumber;
    }

    public List<String> generate(int count) {
        List<String> names = new ArrayList<>(count);
        int lastDigits = String.valueOf(startNumber + count - 1).length();
        for (int i = 0; i < count; i++) {
            names.add(expand(startNumber + i, lastDigits));
        }
        return names;
    }

    private String expand(int number, int minDigits) {
        String text = pattern.replace(NAME_TOKEN, name);
        Matcher m = NUMBER_TOKEN.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int digits = Math.max(m.group(1).length(), minDigits);
            m.appendReplacement(sb, String.format("%0" + digits + "d", number));
        }
        m.appendTail(sb);
        return sb.toString().trim();
    }

    /**
     * Gives each link, in list order, its generated name as custom file name. Nothing happens
     * without settings or a custom name.
     */
    public static void applyNames(NameSettings settings, List<WebLink> links) {
        if (settings == null || links == null || links.isEmpty()) {
            return;
        }
        String customName = settings.getCustomName();
        if (customName == null || customName.isEmpty()) {
            return;
        }
        List<String> names = new NameGenerator(settings.getNamingPattern(), customName, null).generate(links.size());
        for (int i = 0; i < links.size(); i++) {
            links.get(i).putProperty(CUSTOM_FILE_NAME, names.get(i));
        }
    }
}
