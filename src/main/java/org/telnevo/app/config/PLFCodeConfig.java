package org.telnevo.app.config;

import org.telnevo.app.utils.ConfigBean;

/**
 * Link fetch code saved by the user in programmers mode: its name, the regex of the URLs it is
 * for, and the code.
 */
@ConfigBean
public class PLFCodeConfig {

    private String name;
    private String urlPattern;
    private String code;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrlPattern() {
        return urlPattern;
    }

    public void setUrlPattern(String urlPattern) {
        this.urlPattern = urlPattern;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
