// Stand-in for the outside library org.telnevo.lib (not served by any registry): unchecked exception for an operation refused in the current state.
package org.telnevo.lib.errors;

public class OperationNotAllowedException extends IllegalStateException {

    public OperationNotAllowedException(String message) {
        super(message);
    }
}
