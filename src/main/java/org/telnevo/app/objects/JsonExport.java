/*
 * Holds a title and a list of links for JSON export. Both copy methods replace the list with a new
 * one filled with each link's copy() result, and leave the current list untouched when given null.
 * copyLinksWithExcludeCheck also drops flagged links. expandCompressedJsonFields works in place on
 * whatever list is held, so it is meant to run after a copy.
 */
package org.telnevo.app.objects;

import java.util.ArrayList;
import java.util.List;

import org.telnevo.app.utils.ConfigBean;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.utils.TextUtils;

@ConfigBean
public class JsonExport {
    
    private String title;
    private List<WebLink> links;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<WebLink> getLinks() {
        return links;
    }

    public void copyLinks(List<WebLink> links) {
        if( links != null ) {
            this.links = new ArrayList<>();
            for(WebLink l : links) {
                this.links.add(l.copy());
            }
        }
    }
    
    public void copyLinksWithExcludeCheck(List<WebLink> links) {
        if( links != null ) {
            this.links = new ArrayList<>();
            for(WebLink l : links) {
                
                // Only the exact, case-sensitive value "true" excludes a link; a missing property
                // or "TRUE" keeps it.
                String _excludeFromJsonExport = l.getProperty("_excludeFromJsonExport");
                if( "true".equals(_excludeFromJsonExport) ) {
                    continue;
                }
                
                this.links.add(l.copy());
            }
        }
    }
    
    
    public void expandCompressedJsonFields() {
        if( links != null ) {
            for(WebLink l : links) {
                TextUtils.expandCompressedFields(l);
            }
        }
    }
    
}
