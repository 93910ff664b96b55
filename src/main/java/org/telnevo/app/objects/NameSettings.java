package org.telnevo.app.objects;

/**
 * Custom file naming chosen in the custom name box: the name, the naming pattern built from it,
 * and on which side the numbers go. No custom name means files keep their own names.
 */
public class NameSettings {

    public enum NumberPosition {
        NUMBERS_LEFT, NUMBERS_RIGHT
    }

    private String customName;
    private String namingPattern;
    private NumberPosition numberPosition = NumberPosition.NUMBERS_RIGHT;

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public String getNamingPattern() {
        return namingPattern;
    }

    public void setNamingPattern(String namingPattern) {
        this.namingPattern = namingPattern;
    }

    public NumberPosition getNumberPosition() {
        return numberPosition;
    }

    public void setNumberPosition(NumberPosition numberPosition) {
        this.numberPosition = numberPosition;
    }

    /**
     * A copy of these settings, for naming links found later without seeing further edits.
     */
    public NameSettings getNamingRules() {
        NameSettings rules = new NameSettings();
        rules.customName = customName;
        rules.namingPattern = namingPattern;
        rules.numberPosition = numberPosition;
        return rules;
    }
}
