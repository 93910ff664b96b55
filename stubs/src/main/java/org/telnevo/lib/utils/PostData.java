// Stand-in for the outside library org.telnevo.lib (not served by any registry): the body of a POST request
// (text, or binary data held as Base64 text).
package org.telnevo.lib.utils;

public class PostData {

    private String content;
    private boolean binary;

    public PostData() {
    }

    public static PostData fromString(String text) {
        PostData data = new PostData();
        data.content = text;
        return data;
    }

    /** An independent copy; null for null. */
    public static PostData copy(PostData data) {
        if (data == null) {
            return null;
        }
        PostData copy = new PostData();
        copy.content = data.content;
        copy.binary = data.binary;
        return copy;
    }

    public String getContent() {
        return content;
    }

    public boolean isBinary() {
        return binary;
    }
}
