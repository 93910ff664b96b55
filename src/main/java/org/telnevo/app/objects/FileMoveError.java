package org.telnevo.app.objects;

import java.io.IOException;
import java.nio.file.Path;

/**
 * A file that could not be moved during a batch location change.
 */
public class FileMoveError {

    private final Path source;
    private final Path target;
    private final IOException exception;

    public FileMoveError(Path source, Path target, IOException exception) {
        this.source = source;
        this.target = target;
        this.exception = exception;
    }

    public Path getSource() {
        return source;
    }

    public Path getTarget() {
        return target;
    }

    /**
     * A FileAlreadyExistsException when the target exists.
     */
    public IOException getException() {
        return exception;
    }
}
