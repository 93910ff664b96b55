package org.telnevo.app.config;

import java.util.List;

import org.telnevo.app.utils.ConfigBean;

/**
 * Contents of a config export file: the kind of configs it holds, who wrote it, and the configs.
 */
@ConfigBean
public class ConfigExport<T> {

    private String type;
    private String creator;
    private List<T> items;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }
}
