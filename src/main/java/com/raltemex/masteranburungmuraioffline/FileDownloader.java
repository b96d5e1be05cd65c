package com.raltemex.masteranburungmuraioffline;

import android.content.Intent;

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
 * Downloads FROM_URI into TO_PATH for AudioCacheService, one request at a time. Each result is a
 * local broadcast that hands back the extras of the request.
 */
public class FileDownloader extends ResultBroadcastingService
{
	public FileDownloader()
	{
		super("FileDownloader", false);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		File file = new File(intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.TO_PATH"));
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.FROM_URI")).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.ACCEPT_HEADER"));

			int code = connection.getResponseCode();
			if (code >= 400)
			{
				fail(intent, file, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			// "text/html; charset=utf-8" is compared as "text/html".
			String type = connection.getContentType();
			ArrayList<String> refusedTypes = intent.getStringArrayListExtra("com.raltemex.masteranburungmuraioffline.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && refusedTypes != null && refusedTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
			{
				fail(intent, file, "Unacceptable content type " + type);
				return;
			}

			broadcast(intent, "DOWNLOADING");
			long total = connection.getContentLength();
			if (total > 0)
			{
				intent.putExtra("com.raltemex.masteranburungmuraioffline.extra.TOTAL_BYTES", total);
			}
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[8192];
				long bytes = 0;
				long lastPercent = -1;
				for (int n; (n = in.read(buffer)) != -1; )
				{
					if (cancelled)
					{
						file.delete();
						broadcast(intent, "CANCELLED");
						return;
					}
					out.write(buffer, 0, n);
					bytes += n;

					// Once at the start, then at each whole percent when the size is known.
					long percent = total > 0 ? bytes * 100 / total : 0;
					if (percent != lastPercent)
					{
						lastPercent = percent;
						intent.putExtra("com.raltemex.masteranburungmuraioffline.extra.PROGRESS_BYTES", bytes);
						broadcast(intent, "PROGRESS");
					}
				}
			}
			broadcast(intent, "DOWNLOADED");
		}
		catch (IOException | ClassCastException e)
		{
			// A malformed or unreachable URI, a URI that is not HTTP, or a failed transfer.
			fail(intent, file, e.toString());
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	private void fail(Intent request, File file, String message)
	{
		file.delete();
		request.putExtra("com.raltemex.masteranburungmuraioffline.extra.ERROR_MESSAGE", message);
		broadcast(request, "ERROR");
	}
}
