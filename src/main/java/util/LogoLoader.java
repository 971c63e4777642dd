/*
 * Declares a public class in the util package with no fields or methods.
 */
package util;

public class LogoLoader {

}
