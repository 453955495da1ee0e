/*
 * Empty interface with no methods, implemented by ImageChooserFragment.
 */
package uk.org.ralsario.vibrancehdr;

interface MyFragment {
}
