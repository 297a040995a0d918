/*
 * Holds the service name in one static, process-wide field.
 */
package com.brilerix.ticommon.ticonfig;

public class TiConfig {

	public static String SERVICENAME;

}
