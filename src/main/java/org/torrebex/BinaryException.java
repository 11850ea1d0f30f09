/*
 * Unchecked exception type for failures in the binary serialization package.
 */
package org.torrebex;

public class BinaryException extends RuntimeException {
    public BinaryException() {
    }

    public BinaryException(String message) {
        super(message);
    }

    public BinaryException(Throwable cause) {
        super(cause);
    }
}
