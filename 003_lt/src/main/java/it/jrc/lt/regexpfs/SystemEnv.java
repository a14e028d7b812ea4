/*
 * Provides the platform line separator, read once from system properties at class load.
 */
package it.jrc.lt.regexpfs;

public final class SystemEnv
{
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
}
