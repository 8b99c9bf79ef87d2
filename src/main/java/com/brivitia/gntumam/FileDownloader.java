/*
 * Background service that downloads one URL per start intent to a local path, reporting each step
 * as a local broadcast. DOWNLOADING comes first, then PROGRESS at most once per 500 ms, then
 * DOWNLOADED or ERROR. Data goes to a .part file beside the target, which replaces the target only
 * after the stream ends. Every broadcast copies the start intent's extras, so receivers can tell
 * downloads apart by them.
 */
package com.brivitia.gntumam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one download per start intent. Each broadcast carries the extras
 * of the start intent (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME among them).
 */
public class FileDownloader extends IntentService
{
	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		final String fromUri = intent.getStringExtra("com.brivitia.gntumam.extra.FROM_URI");
		final String toPath = intent.getStringExtra("com.brivitia.gntumam.extra.TO_PATH");
		// Optional; when absent, no Accept header is set.
		final String accept = intent.getStringExtra("com.brivitia.gntumam.extra.ACCEPT_HEADER");

		final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

		// Sent before connecting, so receivers hear of the attempt even if it fails at once.
		broadcastManager.sendBroadcast(createBroadcast(intent,"DOWNLOADING"));

		HttpURLConnection connection = null;

		try
		{
			connection = (HttpURLConnection)new URL(fromUri).openConnection();

			if (accept != null)
			{
				connection.setRequestProperty("Accept",accept);
			}

			// getResponseCode performs the request; any status other than 200 becomes an error
			// carrying the code and message.
			final int code = connection.getResponseCode();

			if (code != HttpURLConnection.HTTP_OK)
			{
				broadcastManager.sendBroadcast(createError(intent,"HTTP " + code + " " + connection.getResponseMessage()));
				return;
			}

			final String contentType = connection.getContentType();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.brivitia.gntumam.extra.UNACCEPTABLE_MIME_TYPES");

			if (contentType != null && unacceptable != null)
			{
				for (String mimeType : unacceptable)
				{
					// Only the content type is lowercased, so list entries must be lower case.
					// Matching by prefix means "text/html" also catches "text/html;
					// charset=utf-8".
					if (contentType.toLowerCase(Locale.US).startsWith(mimeType))
					{
						broadcastManager.sendBroadcast(createError(intent,"Unacceptable content type " + contentType));
						return;
					}
				}
			}

			// write aside, and move into place once complete
			final File part = new File(toPath + ".part");
			// -1 when the server sends no length; passed on unchanged as TOTAL_BYTES.
			final long total = connection.getContentLength();
			long progress = 0;
			// Starting at 0 makes the first chunk always send a report.
			long lastReport = 0;

			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
			{
				final byte[] buffer = new byte[16384];
				int count;

				// read returns -1 at end of stream; each chunk is written before progress is
				// counted.
				while ((count = in.read(buffer)) >= 0)
				{
					out.write(buffer,0,count);
					progress += count;

					if (System.currentTimeMillis() - lastReport > 500)
					{
						lastReport = System.currentTimeMillis();

						broadcastManager.sendBroadcast(createBroadcast(intent,"PROGRESS")
								.putExtra("com.brivitia.gntumam.extra.PROGRESS_BYTES",progress)
								.putExtra("com.brivitia.gntumam.extra.TOTAL_BYTES",total));
					}
				}
			}

			final File file = new File(toPath);

			// Any existing target is deleted before the rename; failure of either step is reported
			// as an IOException.
			if ((file.exists() && !file.delete()) || !part.renameTo(file))
			{
				throw new IOException("Unable to write " + toPath);
			}

			broadcastManager.sendBroadcast(createBroadcast(intent,"DOWNLOADED"));
		}
		catch (IOException e)
		{
			// Every I/O failure, from connecting to renaming, becomes an ERROR broadcast with the
			// exception's text.
			broadcastManager.sendBroadcast(createError(intent,e.toString()));
		}
		finally
		{
			if (connection != null)
			{
				// Runs on every path, including the early returns after error broadcasts.
				connection.disconnect();
			}
		}
	}

	/**
	 * A FileDownloader.broadcast.ACTION intent carrying the start intent's extras.
	 */
	private static Intent createBroadcast(final Intent startIntent, final String action)
	{
		final Intent bIntent = new Intent("com.brivitia.gntumam.FileDownloader.broadcast." + action);

		bIntent.addCategory(Intent.CATEGORY_DEFAULT);

		return bIntent.putExtras(startIntent);
	}

	private static Intent createError(final Intent startIntent, final String errorMessage)
	{
		return createBroadcast(startIntent,"ERROR").putExtra("com.brivitia.gntumam.extra.ERROR_MESSAGE",errorMessage);
	}
}
