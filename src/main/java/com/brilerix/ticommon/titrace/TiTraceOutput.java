/*
 * Sends Error and Critical entries, those above Warn, to standard error and all others to standard
 * output.
 */
package com.brilerix.ticommon.titrace;

public class TiTraceOutput implements TiTracerInterface{
	@Override
	public void write(TiTraceLevel level, String log)
	{
		if (level.getValue() > TiTraceLevel.Warn.getValue()) System.err.println(log);
		else System.out.println(log);
	}
}
