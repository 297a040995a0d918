/*
 * Per-class tracers share one static configuration: the minimum level, the output sink and the log
 * file path. Output stamps each message as [time]-[level]-[class]-[thread], then adds CRLF, the
 * message and CRLF, and hands the result to the current sink. Output itself does not check the
 * minimum level, so callers test the matching Available method first.
 */
package com.brilerix.ticommon.titrace;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;

public class TiTracer {
	private static TiTraceLevel minLevel = TiTraceLevel.Debug;
	private static SimpleDateFormat dateFormat;
	
	public static String _logFileURL;
	public static String _serviceName;
	
	private String className;
	/**
	 * There is no default sink, so initialize or a set method must run before the first Output
	 * call.
	 */
	private static TiTracerInterface output;
	
	public static void initialize(TiTraceLevel minTraceLevel) {
		minLevel = minTraceLevel;
		setPrintToControl();
	}
	
	/**
	 * Selects file output; the file sink reads the service name and URL each time it opens a new
	 * hourly file.
	 */
	public static void initialize(TiTraceLevel traceLevel, String serviceName, String logUrl){
		minLevel       = traceLevel;
		_serviceName   = serviceName;
		_logFileURL	   = logUrl;
		setWriteToFile();
	}
	
	public static void setTiTraceLevel(TiTraceLevel traceLevel) { minLevel = traceLevel; }
	public static void setWriteToFile()   { output = new FileTraceOutput(); }
	public static void setPrintToControl(){ output = new TiTraceOutput(); }
	
	public static void setTracerInterface(TiTracerInterface tracerOutput) {
		output = tracerOutput;
	}
	
	/**
	 * Takes effect when the file sink next switches to a new hourly file.
	 */
	public static void setLogFileURL(String logFileURL) { _logFileURL = logFileURL; }
	
	public static TiTracer create(Class<?> cls) { return new TiTracer(cls); }
	
	TiTracer(Class<?> cls) {
		className  = cls.getSimpleName();
		// The date format is static and shared, and SimpleDateFormat is not thread-safe, so each
		// new tracer replaces it and each format call runs under the class lock.
		synchronized (TiTracer.class) {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		}
	}
	
	private String currentTime() {
		synchronized (TiTracer.class) {
			return dateFormat.format(System.currentTimeMillis());
		}
	}
	
	private String stackTraceString(Throwable throwable) {
		StringWriter sw = new StringWriter();
		throwable.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
	
	/**
	 * The Throwable overloads append CRLF and the printed stack trace to the message and log at
	 * the same level.
	 */
	public void Debug(String message, Throwable throwable){Debug(new StringBuilder(message).append("\r\n").append(stackTraceString(throwable)).toString());}
	public void Debug(Throwable throwable){Debug(stackTraceString(throwable));}
	public void Debug(String message)	  {Output(TiTraceLevel.Debug, message);}
	
	public void Info(String message, Throwable throwable){Info(new StringBuilder(message).append("\r\n").append(stackTraceString(throwable)).toString());}
	public void Info(Throwable throwable){Info(stackTraceString(throwable));}
	public void Info(String message)    {Output(TiTraceLevel.Info, message);}
	
	public void Warn(String message, Throwable throwable){Warn(new StringBuilder(message).append("\r\n").append(stackTraceString(throwable)).toString());}
	public void Warn(Throwable throwable){Warn(stackTraceString(throwable));}
	public void Warn(String message)     {Output(TiTraceLevel.Warn, message);}
	
	public void Error(String message, Throwable throwable){Error(new StringBuilder(message).append("\r\n").append(stackTraceString(throwable)).toString());}
	public void Error(Throwable throwable){Error(stackTraceString(throwable));}
	public void Error(String message)     {Output(TiTraceLevel.Error, message);}
	
	public void Critical(String message, Throwable throwable){Critical(new StringBuilder(message).append("\r\n").append(stackTraceString(throwable)).toString());}
	public void Critical(Throwable throwable){Critical(stackTraceString(throwable));}
	public void Critical(String message)     {Output(TiTraceLevel.Critical, message);}
	
	/**
	 * Synchronized on the tracer only, so tracers of different classes may call the sink at the
	 * same time.
	 */
	public synchronized void Output(TiTraceLevel level, String message) {
		String time        = currentTime();
		String levelString = level.toString();
		String classString = className;
		String threadName  = Thread.currentThread().getName();
		
		output.write(level, new StringBuilder("[").append(time)
				  .append("]-[").append(levelString)
				  .append("]-[").append(classString)
				  .append("]-[").append(threadName)
				  .append("]")
				  .append("\r\n").append(message)
				  .append("\r\n").toString());
	}

	/**
	 * True when the minimum level is at or below this level: with minimum Warn (200), Debug and
	 * Info are false, and Warn, Error and Critical are true.
	 */
	public boolean DebugAvailable() { return (minLevel.getValue() <= TiTraceLevel.Debug.getValue()); }
	public boolean InfoAvailable()  { return (minLevel.getValue() <= TiTraceLevel.Info.getValue()); }
	public boolean WarnAvailable()  { return (minLevel.getValue() <= TiTraceLevel.Warn.getValue()); }
	public boolean ErrorAvailable() { return (minLevel.getValue() <= TiTraceLevel.Error.getValue()); }
	public boolean CriticalAvailable() { return (minLevel.getValue() <= TiTraceLevel.Critical.getValue()); }
}
