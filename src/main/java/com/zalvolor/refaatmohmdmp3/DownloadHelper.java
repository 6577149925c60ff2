/*
 * Connects with a GET and streams the response body into a file, reporting progress to a listener
 * that can stop the copy. openConnection must come first; hasUnacceptableContentType can then
 * check the response, and download reads it. download always closes the stream and disconnects.
 * Failures come back as IOException, both for HTTP status 400 and above and for a failed rename.
 */
package com.zalvolor.refaatmohmdmp3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * Opens an HTTP connection and copies its body to a file for FileDownloader. The body is written
 * to a ".part" file beside the destination and renamed only once complete, so a cancelled or
 * failed copy leaves no file at the destination.
 */
public final class DownloadHelper
{

	public interface DownloadListener
	{
		/**
		 * The number of bytes between progress reports; download reads it once, before copying.
		 */
		int getChunkSize();

		/**
		 * Returns true to stop the copy.
		 */
		boolean reportProgress(long bytesCopied);

		/**
		 * Receives the Content-Length header, which is -1 when the server sends none.
		 */
		void setTotalBytes(long totalBytes);
	}

	private DownloadHelper()
	{
	}

	public static HttpURLConnection openConnection(final String uri, final String acceptHeader, final Map<String, String> headers, final int connectTimeoutMillis, final int readTimeoutMillis) throws IOException
	{
		final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		connection.setRequestMethod("GET");
		connection.setInstanceFollowRedirects(true);
		connection.setConnectTimeout(connectTimeoutMillis);
		connection.setReadTimeout(readTimeoutMillis);
		if (acceptHeader != null)
			connection.setRequestProperty("Accept", acceptHeader);
		if (headers != null)
		{
			for (final Map.Entry<String, String> header : headers.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());
		}
		connection.connect();
		return connection;
	}

	public static boolean hasUnacceptableContentType(final HttpURLConnection connection, final Collection<String> unacceptableMimeTypes)
	{
		String contentType = connection.getContentType();
		if (contentType == null)
			return false;
		// Compared without parameters: "text/html; charset=utf-8" is text/html.
		final int semicolon = contentType.indexOf(';');
		if (semicolon >= 0)
			contentType = contentType.substring(0, semicolon);
		contentType = contentType.trim();
		for (final String mimeType : unacceptableMimeTypes)
		{
			if (contentType.equalsIgnoreCase(mimeType))
				return true;
		}
		return false;
	}

	public static void download(final HttpURLConnection connection, final File file, final DownloadListener listener) throws IOException
	{
		try
		{
			// The status is read before the body, so an error response never reaches the .part
			// file.
			final int responseCode = connection.getResponseCode();
			if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST)
				throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());

			listener.setTotalBytes(connection.getContentLength());
			final int chunkSize = listener.getChunkSize();

			final File partFile = new File(file.getPath() + ".part");
			boolean complete = false;
			final InputStream in = connection.getInputStream();
			try
			{
				final OutputStream out = new FileOutputStream(partFile);
				try
				{
					final byte[] buffer = new byte[8192];
					long bytesCopied = 0;
					// A report fires each time the count passes the next multiple of the chunk
					// size: with a chunk of 65536 and full 8192-byte reads, the first comes after
					// eight reads at 65536, the next at 131072.
					long nextReport = chunkSize;
					int count;
					while ((count = in.read(buffer)) != -1)
					{
						out.write(buffer, 0, count);
						bytesCopied += count;
						if (bytesCopied >= nextReport)
						{
							// Returning here still runs every finally block, so the stream is
							// closed, the partial file deleted and the connection dropped.
							if (listener.reportProgress(bytesCopied))
								return;
							nextReport += chunkSize;
						}
					}
					// The final count is always reported once more, even if it was just reported
					// in the loop, so the listener sees the total and gets a last chance to
					// cancel.
					if (listener.reportProgress(bytesCopied))
						return;
				}
				finally
				{
					// The output is closed before the rename, so the file is complete on disk when
					// it takes the destination name.
					out.close();
				}
				if (!partFile.renameTo(file))
					throw new IOException("Unable to rename " + partFile + " to " + file);
				complete = true;
			}
			finally
			{
				in.close();
				if (!complete)
					partFile.delete();
			}
		}
		finally
		{
			connection.disconnect();
		}
	}
}
