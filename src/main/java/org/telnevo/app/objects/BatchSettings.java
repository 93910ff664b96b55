package org.telnevo.app.objects;

import java.util.ArrayList;
import java.util.List;

import org.telnevo.app.ui.manualsearch.SearchTask;
import org.telnevo.lib.linkfetcher.WebLink;

/**
 * What an "add batch" dialog returns: the batch name, save folder, source URL and links, or a
 * search task that was taken over to finish in the background.
 */
public class BatchSettings {

    private String name;
    private String saveLocation;
    private String sourceUrl;
    private List<WebLink> links = new ArrayList<>();
    private SearchTask searchTask;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSaveLocation() {
        return saveLocation;
    }

    public void setSaveLocation(String saveLocation) {
        this.saveLocation = saveLocation;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public List<WebLink> getLinks() {
        return links;
    }

    public void setLinks(List<WebLink> links) {
        this.links = links;
    }

    public SearchTask getSearchTask() {
        return searchTask;
    }

    public void setSearchTask(SearchTask searchTask) {
        this.searchTask = searchTask;
    }
}
