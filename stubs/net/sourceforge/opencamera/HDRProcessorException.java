// Stand-in for HDRProcessorException of another camera app's HDR library, which no package
// registry serves: thrown by the HDRProcessor stand-in for input it cannot merge.
package net.sourceforge.opencamera;

public class HDRProcessorException extends Exception {
    /**
     * The real exception is built from an int error code, read back with getCode(), not from a
     * message.
     */
    public HDRProcessorException(String message) {
        super(message);
    }
}
