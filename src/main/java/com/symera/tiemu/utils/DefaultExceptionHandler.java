package com.symera.tiemu.utils;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes an uncaught exception to a file in the crash-log directory, then hands it on to the
 * handler that was the default before this one.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final Context context;
	private final Thread.UncaughtExceptionHandler previous;

	public DefaultExceptionHandler(Context context) {
		this.context = context;
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Each screen installs a new one; chaining to an earlier one would log the crash twice.
		if (handler instanceof DefaultExceptionHandler)
			handler = ((DefaultExceptionHandler) handler).previous;
		this.previous = handler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			String dir = StorageUtils.getCrashLogDir();
			Consts.createDirectory(dir);
			String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
			PrintWriter writer = new PrintWriter(new File(dir, "crash_" + name + ".log"));
			writer.println(context.getPackageName() + " " + Build.MODEL + " " + Build.VERSION.RELEASE + " " + thread.getName());
			ex.printStackTrace(writer);
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (previous != null)
			previous.uncaughtException(thread, ex);
	}
}
