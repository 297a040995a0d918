/*
 * Sink that receives each formatted trace entry with its level.
 */
package com.brilerix.ticommon.titrace;

public interface TiTracerInterface
{
	abstract void write(TiTraceLevel level, String log);
}
