/*
 * Holds one dropped item, either text or a file, made through one of two factory methods that each
 * set just one of the two sources along with its content type. The links list starts empty and can
 * be read or replaced later.
 */
package org.telnevo.app.objects;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Text or a file dropped onto the main window, the kind of content it holds, and the links the
 * user kept from it.
 */
public class DroppedContent {

    public enum ContentType {
        HTML, XML, JSON, URLS, UNKNOWN
    }

    /**
     * Only one of text and file is set by the factories, and hasText tells which factory was used.
     */
    private String text;
    private File file;
    private ContentType contentType;
    /**
     * Starts as an empty list, so getLinks returns null only after setLinks is given null.
     */
    private List<String> links = new ArrayList<>();

    public static DroppedContent fromText(String text, ContentType contentType) {
        DroppedContent content = new DroppedContent();
        content.text = text;
        content.contentType = contentType;
        return content;
    }

    public static DroppedContent fromFile(File file, ContentType contentType) {
        DroppedContent content = new DroppedContent();
        content.file = file;
        content.contentType = contentType;
        return content;
    }

    /**
     * False for anything made by fromFile, whose text stays null, and for fromText called with
     * null text.
     */
    public boolean hasText() {
        return text != null;
    }

    public String getText() {
        return text;
    }

    public File getFile() {
        return file;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public List<String> getLinks() {
        return links;
    }

    public void setLinks(List<String> links) {
        this.links = links;
    }
}
