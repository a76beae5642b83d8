package com.dallania.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DownloadTask extends Handler implements Runnable {

	private static final Pattern contentRangePattern = Pattern
			.compile("^bytes (\\d+)-(\\d+)/(\\d+)$");

	private final DownloadConfig config;
	private final DownloadListener listener;
	public volatile boolean cancelled = false;
	private volatile Thread thread;

	public static final class ByteRange {

		/**
		 * start byte index
		 */
		public long start;

		/**
		 * number of bytes, the range covers [start, start+length-1]
		 */
		public long length = -1;

		/**
		 * Creates a byte range.
		 * 
		 * @param start
		 *            first byte index
		 * @param length
		 *            number of bytes
		 */
		public ByteRange(long start, long length) {
			this.start = start;
			this.length = length;
		}
	}

	public static final class DownloadConfig {
		public URL url;
		public int connectTimeout = 30 * 1000;
		public int readTimeout = 30 * 1000;
		public String userAgent = "streamclient";
		public ArrayList<ByteRange> ranges = new ArrayList<ByteRange>();

		public DownloadConfig() {
		};
	}

	public DownloadTask(Looper looper, DownloadConfig config,
			DownloadListener listener) {
		super(looper);
		this.config = config;
		this.listener = listener;
	}

	private int readPart(byte[] buffer, int offset, byte[] delimiter,
			long timeElapsed, URL url) {

		int headerEnd = indexOf(buffer, new byte[] { '\r', '\n', '\r', '\n' },
				offset);

		// the part headers have to be terminated by a blank line
		if (headerEnd == -1)
			return -1;

		String header = "";

		try {
			header = new String(Arrays.copyOfRange(buffer, offset, headerEnd),
					"UTF-8");
		} catch (UnsupportedEncodingException e) {
			return 0;
		}

		// Map which holds the HTTP header
		Map<String, String> headers = new HashMap<String, String>();

		// Splitting HTTP header into lines
		String[] headerStrings = header.split("\r\n");

		for (String headerString : headerStrings) {

			String[] parsedHeader = headerString.split("\\s*:\\s*");

			// if there's proper value in parsed header add it to our map
			if (parsedHeader.length == 2)
				headers.put(parsedHeader[0], parsedHeader[1]);
		}

		String contentRangeHeaderString = headers.get("Content-Range");

		if (contentRangeHeaderString == null)
			return 0;

		if (contentRangeHeaderString.isEmpty())
			return 0;

		Matcher matches = contentRangePattern.matcher(contentRangeHeaderString);

		if (!matches.find())
			return 0;

		long begin;
		long end;
		long total;

		try {
			begin = Long.parseLong(matches.group(1));
			end = Long.parseLong(matches.group(2));
			total = Long.parseLong(matches.group(3));
		} catch (NumberFormatException e) {
			return 0;
		}

		// the range has to fit into the buffered data
		if (end < begin || end - begin > buffer.length - headerEnd)
			return 0;

		// calculate the position of block ending
		int contentEnd = headerEnd + 2 + (int) (end - begin);

		int partEnd = indexOf(buffer, delimiter, contentEnd);

		// buffer doesn't contain delimiter so the block isn't already buffered
		// completely
		if (partEnd == -1)
			return 0;

		// the part data begins after the blank line
		if (partEnd < headerEnd + 4)
			return 0;

		// extract the proper portion of the buffer
		byte[] data = Arrays.copyOfRange(buffer, headerEnd + 4, partEnd);

		deliverChunk(data, begin, total, timeElapsed, url);

		return partEnd - offset;
	}

	private static int indexOf(byte[] buffer, byte[] pattern, int startOffset) {

		// wrap pattern in the Byte array
		Byte[] wrapped = new Byte[pattern.length];

		for (int i = 0; i < pattern.length; i++)
			wrapped[i] = new Byte(pattern[i]);

		// use FIFO of the size of pattern
		Deque<Byte> fifo = new ArrayDeque<Byte>(pattern.length);

		for (int i = startOffset; i < buffer.length; i++) {

			if (fifo.size() == pattern.length)
				fifo.pop();

			// buffer[i] has to be put into Byte
			fifo.add(new Byte(buffer[i]));

			// check if the array in the fifo is the pattern we look for
			Byte[] candidate = fifo.toArray(new Byte[0]);

			if (candidate.length == pattern.length
					&& Arrays.equals(candidate, wrapped)) {
				// calculate index of the first pattern's byte in the buffer
				return i - (pattern.length - 1);
			}
		}
		return -1;
	}

	private void reportError(Exception ex) {

		// create exception
		DownloadException exception = new DownloadException(ex.getMessage());

		// pass exception to the listener
		obtainMessage(MESSAGE_ERROR, exception).sendToTarget();

		// signal that the task has ended
		sendEmptyMessage(MESSAGE_DONE);

	}

	private static void disconnectQuietly(HttpURLConnection connection) {

		// connection is null
		if (connection == null)
			return;

		try {
			// disconnect connection
			connection.disconnect();
		} catch (Exception ex) {
			// ignore failures while disconnecting
		}
	}

	// handle message
	@Override
	public final void handleMessage(Message msg) {

		switch (msg.what) {

		// handle error message
		case MESSAGE_ERROR:

			// retrieve exception
			DownloadException exception = (DownloadException) msg.obj;

			listener.onError(exception);

			break;

		case MESSAGE_NEW_DATA:

			// pass message to the listener
			listener.onChunk((Chunk) msg.obj);

			break;

		case MESSAGE_COMPLETE:

			// request is completed
			listener.onFinished();

			break;

		}

	}

	private void deliverChunk(byte[] data, long start, long totalSize,
			long elapsedMs, URL url) {
		Chunk chunk = new Chunk();

		chunk.length = data.length;
		chunk.data = data;
		chunk.start = start;
		chunk.totalSize = totalSize;
		chunk.elapsedMs = elapsedMs;
		chunk.url = url;

		obtainMessage(MESSAGE_NEW_DATA, chunk).sendToTarget();
	}

	private void parseMultipart(byte[] buffer, long timeElapsed, String boundary, URL url) {

		int nextByte = 0;

		byte[] delimiterPattern = ("\r\n--" + boundary).getBytes();

		/*
		 * Search for the parts and deliver them one by one.
		 */
		while (nextByte < buffer.length) {

			int boundaryOffset = indexOf(buffer, delimiterPattern, nextByte);

			// boundaryOffset of next boundaryOffset doesn't occur we're at the
			// end of the stream
			if (boundaryOffset == -1)
				break;

			nextByte = boundaryOffset + delimiterPattern.length + 2;

			int offsetChange = readPart(buffer, nextByte, delimiterPattern,
					timeElapsed, url);

			if (offsetChange > 0) {
				nextByte += offsetChange - 1;
			}

			/*
			 * readPart returns -1 if there is no data more to parse
			 */
			if (offsetChange == -1)
				break;

			// continue searching right after the parsed part
			nextByte++;
		}
	}

	private void downloadRange() {

		long timeElapsed = SystemClock.elapsedRealtime();

		// open connection
		HttpURLConnection connection = null;

		try {
			// set connection URL
			connection = (HttpURLConnection) config.url.openConnection();

			// set connection's timeouts
			connection.setConnectTimeout(config.connectTimeout);
			connection.setReadTimeout(config.readTimeout);

			// prepare range field
			String range = "";

			if (config.ranges.size() <= 0) {
				throw new IOException("Invalid Range");
			}

			// form range field's value
			for (ByteRange bRange : config.ranges) {
				if (bRange.start != 0 || bRange.length != -1) {
					// a length of -1 leaves the range open to the end of the file
					range += (range.isEmpty() ? "" : ",") + bRange.start + "-"
							+ (bRange.length == -1 ? "" : String.valueOf(bRange.start + bRange.length - 1));
				}
			}

			if (range.isEmpty()) {
				throw new IOException("Invalid Range");
			}

			// set range request's field
			connection.setRequestProperty("Range", "bytes=" + range);

			// set user agent
			connection.setRequestProperty("User-Agent", config.userAgent);

			// disable GZIP encoding
			connection.setRequestProperty("Accept-Encoding", "identity");

			// follow redirections
			connection.setInstanceFollowRedirects(true);

			// disable output
			connection.setDoOutput(false);

			// connect to server
			connection.connect();

		} catch (IOException e) {

			reportError(e);

			return;
		}

		int responseCode;

		// read HTTP response status
		try {
			responseCode = connection.getResponseCode();

		} catch (IOException e) {
			// disconnect connection
			disconnectQuietly(connection);

			// report error
			reportError(e);

			return;
		}

		// check response status code

		if (responseCode < HTTP_OK || responseCode > HTTP_LAST_SUCCESS) {
			// disconnect connection
			disconnectQuietly(connection);

			// report error
			reportError(new IOException("Invalid Response Code"));

			return;
		}

		// without a Content-Length (chunked transfer) the body is read to its end
		String contentLengthField = connection.getHeaderField("Content-Length");
		long contentLength = contentLengthField == null ? 0 : Long.parseLong(contentLengthField);

		String contentRangeHeaderString;

		String contentType = connection.getHeaderField("Content-Type");

		/*
		 * A multipart/byteranges response carries a boundary, a single range
		 * response has none.
		 */
		String boundary = "";

		if (contentType.indexOf("multipart/byteranges") >= 0) {
			boundary = contentType.substring(contentType
					.indexOf("boundary=") + 9);
		}

		// Content-Range field describes a single range response
		long begin = -1;
		long end = -1;
		long total = -1;

		contentRangeHeaderString = connection.getHeaderField("Content-Range");

		if (contentRangeHeaderString != null && !TextUtils.isEmpty(contentRangeHeaderString)) {

			Matcher matches = contentRangePattern
					.matcher(contentRangeHeaderString);

			if (matches.find()) {

				begin = Long.parseLong(matches.group(1));
				end = Long.parseLong(matches.group(2));
				total = Long.parseLong(matches.group(3));
			}
		}

		// a single range response has to match the requested range
		if (boundary.equals("")) {

			if (begin != config.ranges.get(0).start
					|| end - begin + 1 != contentLength) {

				// disconnect connection
				disconnectQuietly(connection);

				// report error
				reportError(new IOException("Invalid Response Length"));

				return;
			}
		}

		// retrieve input stream
		InputStream inputStream;
		try {
			inputStream = connection.getInputStream();
		} catch (IOException e) {
			// disconnect connection
			disconnectQuietly(connection);

			// report error
			reportError(e);

			return;
		}

		int maxRangeLength = 0;

		for (ByteRange r : config.ranges) {
			maxRangeLength = Math.max(r.length == -1 ? 16 * 1024 : (int) r.length, maxRangeLength);
		}

		// create data buffer
		byte[] data = new byte[Math.min(16 * 1024, maxRangeLength)];

		// create byte array output stream for buffering
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		boolean isFailed = false;

		// read data from connection

		int readBytes = 0;
		int bytesRead = 0;

		BufferedInputStream bis = new BufferedInputStream(inputStream);

		while ((contentLength == 0 || contentLength > bytesRead)
				&& !Thread.currentThread().isInterrupted() && !cancelled) {

			try {
				// retrieve new data block
				readBytes = bis.read(data, 0, data.length);

				// end of stream has been reached
				if (readBytes == -1) {

					// the stream ended before the announced Content-Length
					if (contentLength != 0 && contentLength != bytesRead) {

						// throw exception, end of data
						throw new IOException("Connection Closed");
					}

					break;
				}

				byteArrayOutputStream.write(data, 0, readBytes);

				// total bytes read
				bytesRead += readBytes;

			} catch (IOException ex) {
				// set failure flag
				isFailed = true;

				disconnectQuietly(connection);
				connection = null;

				// report error
				reportError(ex);

				break;
			}
		}

		// close buffered input stream
		try {
			bis.close();
		} catch (IOException ex) {
		}

		// close connection input stream
		try {
			inputStream.close();
		} catch (IOException ex) {
		}

		// deliver nothing if the thread has been interrupted, or task has been canceled
		if (!Thread.interrupted() && !cancelled) {

			// there wasn't any failure during download
			if (!isFailed) {
				if (boundary.equals("")) {
					deliverChunk(byteArrayOutputStream.toByteArray(),
							config.ranges.get(0).start, total, SystemClock.elapsedRealtime() - timeElapsed, config.url);
				} else {
					parseMultipart(byteArrayOutputStream.toByteArray(),
							SystemClock.elapsedRealtime() - timeElapsed, boundary, config.url);
				}
			}

			// download is complete
			sendEmptyMessage(MESSAGE_COMPLETE);
		}

		// try to close byte array stream
		try {
			byteArrayOutputStream.close();
		} catch (IOException ex) {
		}

		// disconnect connection
		disconnectQuietly(connection);

	}

	/**
	 * Cancel download task.
	 */
	public final synchronized void cancel() {

		if (cancelled) {
			return;
		}

		cancelled = true;

		if (thread != null) {
			thread.interrupt();
		}

		removeMessages(MESSAGE_NEW_DATA);
		removeMessages(MESSAGE_COMPLETE);

	}

	/**
	 * Downloads data
	 */
	@Override
	public final void run() {

		thread = Thread.currentThread();

		if (config.url.getProtocol().equals("file")) {
			long timeElapsed = SystemClock.elapsedRealtime();

			FileInputStream reader;
			
			File f = null;
			
			try {
				f = new File(config.url.toURI().getPath());
				reader = new FileInputStream(f);
			} catch (FileNotFoundException e) {
				reportError(e);
				sendEmptyMessage(MESSAGE_DONE);
				return;
			} catch (URISyntaxException e) {
				reportError(e);
				sendEmptyMessage(MESSAGE_DONE);
				return;
			}
			
			long contentLength = f.length();
			
			ByteRange r = config.ranges.get(0);
			
			try {
				reader.skip(r.start);
				// a length of -1 reads to the end of the file
				long length = r.length == -1 ? contentLength - r.start : r.length;
				byte[] data = new byte[(int) length];
				int read = reader.read(data, 0, (int) length);
				
				if (read != length) {
					throw new IOException(" No Enough of data");
				}
				
				deliverChunk(data, r.start, contentLength, SystemClock.elapsedRealtime() - timeElapsed, config.url);
				sendEmptyMessage(MESSAGE_COMPLETE);

			} catch (IOException e) {
				reportError(e);
				try {
					reader.close();
				} catch (IOException e1) {
				}
				sendEmptyMessage(MESSAGE_DONE);
				return;
			}

			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// download from HTTP
			downloadRange();
		}

		sendEmptyMessage(MESSAGE_DONE);
	}

	/**
	 * Downloading task's listener.
	 */
	public interface DownloadListener {

		/**
		 * Called when download operation has been finished
		 */
		public void onFinished();

		/**
		 * Called when new data is available.
		 * 
		 * @param chunk
		 *            Downloaded data.
		 */
		public void onChunk(Chunk chunk);

		/**
		 * Called when error ocured during download.
		 * 
		 * @param ex
		 *            Exception.
		 */
		public void onError(DownloadException ex);
	}

	private static final int MESSAGE_DONE = 0;
	private static final int MESSAGE_COMPLETE = 2;
	private static final int MESSAGE_NEW_DATA = 3;
	private static final int MESSAGE_ERROR = -1;

	private static final int HTTP_OK = 200;
	private static final int HTTP_LAST_SUCCESS = 299;

}
