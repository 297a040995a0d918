/*
 * Declares a public class in this package that has no fields, constructors or methods.
 */
package com.brilerix.ticommon.tilog;

public class TiLogger {
}
