// Stand-in for the outside library org.telnevo.lib (not served by any registry): failure to turn JSON into objects or back.
package org.telnevo.lib.exceptions;

public class SerializationException extends Exception {

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
