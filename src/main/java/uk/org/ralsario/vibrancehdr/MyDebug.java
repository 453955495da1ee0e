/*
 * Holds one compile-time constant, LOG, set to false.
 */
package uk.org.ralsario.vibrancehdr;

public class MyDebug {
    public static final boolean LOG = false;
}
