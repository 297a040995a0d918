/*
 * Appends trace entries to one file per hour and switches files when the formatted hour changes
 * between writes. write is synchronized, so a file switch and an append never interleave between
 * threads. Files live at _logFileURL + _serviceName + /yyyy-MM-dd/yyyy-MM-dd_HH.log, with both
 * prefixes read from TiTracer at each switch.
 */
package com.brilerix.ticommon.titrace;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

class FileTraceOutput implements TiTracerInterface
{
	private FileOutputStream stream;
	private FileChannel channel;
	String currentHour = "";
	String lastHour    = "";

	@Override
	public synchronized void write(TiTraceLevel level, String log)
	{
		// Formatted on every write; any change from lastHour, including the first write, opens a
		// new file.
		currentHour = new SimpleDateFormat("yyyy-MM-dd_HH").format(new Date());
		if (!lastHour.equals(currentHour))
		{
			lastHour = currentHour;

			if (channel != null && channel.isOpen())
			{
				try
				{
					channel.close();
				}catch (IOException e){e.printStackTrace();}
			}

			String dir         = new SimpleDateFormat("yyyy-MM-dd/").format(new Date());
			// _logFileURL is joined without a separator, so it must end with one.
			String fileName = new StringBuilder (TiTracer._logFileURL).append(TiTracer._serviceName).append("/").append(dir).toString();
			File file       = new File(new StringBuilder(fileName).append(lastHour).append(".log").toString());
			File pathfile   = new File(fileName);
			try
			{
				System.out.println(file);
				stream = new FileOutputStream(file, true);
				channel = stream.getChannel();

			}catch (FileNotFoundException e)
			{
				// A missing directory is the case handled here: the directories are created, then
				// the file, and the stream is opened again.
				if (!pathfile.exists() && !pathfile.isDirectory())
				{
					try 
					{
						pathfile.mkdirs();
						
					}catch (Exception e1){
						if (pathfile != null)System.out.println(pathfile.toString());
						e1.printStackTrace();
						return;
					}
				}
				
				if (!file.exists())
				{
					try
					{
						file.createNewFile();
						stream = new FileOutputStream(file, true);
						channel = stream.getChannel();

					} catch (IOException e1){
						if (file != null)System.out.println(file.toString());
						e1.printStackTrace();
						return;
					}
				}
			}
		}

		try
		{
			// Entries are encoded as UTF-8 and are dropped while no channel has been opened.
			if (channel != null) channel.write(ByteBuffer.wrap(log.toString().getBytes("UTF-8")));
			
		}catch (IOException e){e.printStackTrace();}
	}
}
