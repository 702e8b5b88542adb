/*
 * Fetches an HTTP resource on a background thread, either into a file through a ".tmp" companion
 * that is renamed once the body is read, or into an in-memory string. Callers set the URL, target,
 * method, headers and listener, then call startDownload or resumeDownload. The spawned thread runs
 * download(), which updates downloadedSize and contentSize and reports through the listener. A
 * non-empty temp file makes the request resume with a Range header. stopDownload sets the exit
 * flag, which the read loop checks between chunks.
 */
package com.pelvorix.android.permmgrservice.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader {
	public final static int FILE_OUT_MODE = 0;
	public final static int STRING_OUT_MODE = 1;
	/**
	 * Only FILE_OUT_MODE with a non-null targetFile writes to disk; STRING_OUT_MODE fills
	 * downloadedString instead.
	 */
	public int out_mode = FILE_OUT_MODE;
	public final static String user_cancelled = "UserCannelled";
	private final String DOWNLOAD_SUFFIX = ".tmp";
	private String downloadedString = null;

	/**
	 * Callbacks run on the download thread and receive the object given to setPrivateArg.
	 */
	public static interface HttpDownloadListener {
		public void downloadStarted(Object arg);

		public void downloadProgress(Object arg, long totalSize, long downloadedSize);

		public void downloadError(Object arg, Throwable t);

		public void downloadCompleted(Object arg);
	}

	private String requestUrl = null;
	private String targetFile = null;
	private HttpDownloadListener listener = null;

	/**
	 * Stays -1 until a body starts; then it is Content-Length plus the bytes already in the temp
	 * file.
	 */
	private long contentSize = -1;
	private long downloadedSize = 0;
	private Object arg = null;
	private Thread d_thread = null;
	/**
	 * Set by stopDownload and cleared by startDownload and resumeDownload; download() reads it
	 * before and during the read loop.
	 */
	private boolean exit = false;
	public Object arg_1 = null;
	public Object arg_2 = null;

	private String method = "GET";
	/**
	 * Flat name/value pairs: {"A","1","B","2"} sets headers A=1 and B=2.
	 */
	private Object[] params = null;

	public HttpDownloader(String url) {
		this.requestUrl = url;
	}

	public void setPrivateArg(Object arg) {
		this.arg = arg;
	}

	/**
	 * A path with no parent makes getParentFile return null; that exception is swallowed and the
	 * target is still stored.
	 */
	public void setFileTarget(String targetFile) {
		try {
			File fd = new File(targetFile);
			File parent = fd.getParentFile();
			parent.mkdirs();
		} catch (Exception e) {
		}
		this.targetFile = targetFile;
	}

	public void setNotifyListener(HttpDownloadListener listener) {
		this.listener = listener;
	}

	public long getDownloadedSize() {
		return downloadedSize;
	}

	/**
	 * Waits at most one second, so the thread may still be running when this returns.
	 */
	public void stopDownload() {
		exit = true;
		try {
			d_thread.join(1000);
		} catch (Exception e) {
		}
	}

	private void beginDownload() {
		d_thread = new Thread() {

			@Override
			public void run() {
				download();
			}

		};
		d_thread.start();
	}

	/**
	 * download() recomputes downloadedSize from the temp file, so an existing non-empty temp file
	 * still resumes.
	 */
	public void startDownload() {
		exit = false;
		downloadedSize = 0;
		beginDownload();
	}

	public String getDownloadString() {
		return downloadedString;
	}

	public String getTargetFilePath() {
		return targetFile;
	}

	public void resumeDownload() {

		File tempFile;
		exit = false;

		if (downloadedSize == 0) {
			tempFile = new File(targetFile + DOWNLOAD_SUFFIX);
			downloadedSize = tempFile.length();
		}
		
		d_thread = new Thread() {

			@Override
			public void run() {
				download();
			}

		};
		d_thread.start();
	}

	public long getContentSize() {
		return contentSize;
	}

	public InputStream getDownloadStream() {
		return null;
	}

	public void deleteDownloadFile() {
		File file = new File(targetFile);
		file.delete();
	}

	/**
	 * Milliseconds: 20 s to connect, 60 s between reads.
	 */
	private final int CONNECT_TIMEOUT = 20 * 1000;
	private final int READ_TIMEOUT = 60 * 1000;

	public void setMethodToPost() {
		method = "POST";
	}

	public void setHttpParams(Object[] params) {
		this.params = params;
	}

	public boolean isUserCancelled() {
		return exit;
	}

	private void download() {
		URL url = null;
		HttpURLConnection conn = null;
		RandomAccessFile outfile = null;
		InputStream inStream = null;

		try {
			url = new URL(requestUrl);
			File tempFile = null;
			if (out_mode == FILE_OUT_MODE && targetFile != null) {
				tempFile = new File(targetFile + DOWNLOAD_SUFFIX);
			}
			conn = (HttpURLConnection) url.openConnection();

			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);

			// 支持断点续传
			conn.setRequestMethod(method); // 针对 http 连接，必须在此之前调用

			if (out_mode == FILE_OUT_MODE && tempFile != null
					&& tempFile.length() > 0) {
				downloadedSize = tempFile.length();
				conn.setRequestProperty("Range", "bytes=" + downloadedSize
						+ "-");
			} else {
				downloadedSize = 0;
			}

			// set request header
			if (params != null) {
				for (int i = 0; i < params.length; i += 2) {
					// String concatenation turns a null name or value into "null".
					conn.setRequestProperty("" + params[i], "" + params[i + 1]);
				}
			}

			
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Pragma", "no-cache");
			// Asking for an uncompressed body keeps Content-Length and Range offsets in the same
			// raw bytes that are written.
			conn.setRequestProperty("Accept-Encoding", "identity");	

			if (method.equalsIgnoreCase("POST")) {
				conn.setDoOutput(true);
			}

			// 连接
			conn.connect();

			if (listener != null) {
				listener.downloadStarted(arg);
			}
			
			// A server that ignores the Range header sends the whole body, so the download starts over.
			if (downloadedSize > 0 && conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				downloadedSize = 0;
			}
			// Starting from zero recreates an empty temp file, so leftover bytes from an earlier
			// attempt are dropped.
			if (downloadedSize == 0 && tempFile != null) {
				tempFile.delete();
				tempFile.createNewFile();
			}
			if (tempFile != null) {
				outfile = new RandomAccessFile(tempFile, "rw");
				// Writing begins right after the bytes already on disk.
				outfile.seek(downloadedSize);
			}

			if (exit) {
				if (listener != null) {
					listener.downloadError(arg, new Exception(user_cancelled));
				}
				return;
			}

			inStream = conn.getInputStream();
			// Content-Length is -1 when unknown; with nothing resumed this gives -1 and an error.
			// Resuming at 1000 with Content-Length 500 gives 1500. The early return only happens
			// when a listener is set.
			contentSize = conn.getContentLength() + downloadedSize;
			if (contentSize < 0 && listener != null) {
				listener.downloadError(arg, new Exception("error"));
				return;
			}

			byte[] buffer = new byte[16 * 1024];
			ByteArrayOutputStream bodyStream = null;
			if (out_mode == STRING_OUT_MODE) {
				bodyStream = new ByteArrayOutputStream();
			}

			int len = 0;

			if (listener != null) {
				listener.downloadProgress(arg, contentSize, downloadedSize);
			}

			// file mode writes each chunk out; string mode accumulates the whole body in memory
			while ((len = inStream.read(buffer, 0, buffer.length)) > 0 && downloadedSize < contentSize && !exit) {

				if (outfile != null) {
					outfile.write(buffer, 0, len);
				} else if (bodyStream != null) {
					bodyStream.write(buffer, 0, len);
				}

				downloadedSize += len;

				if (listener != null) {
					listener.downloadProgress(arg, contentSize, downloadedSize);
				}
			}
			
			if (exit) {
				if (listener != null) {
					listener.downloadError(arg, new Exception(user_cancelled));
				}
				return;
			}
			
			// The status is checked only after the body is read; a code of 300 or above leaves the
			// temp file unrenamed.
			int responseCode = conn.getResponseCode();
			if (responseCode >= 300) {
				if (listener != null) {
					listener.downloadError(arg, new Exception("error"));
				}
				return;
			}

			if (out_mode == STRING_OUT_MODE && bodyStream != null) {
				// Bytes are decoded with the platform default charset.
				downloadedString = new String(bodyStream.toByteArray());
			}

			if (outfile != null) {
				// Closing and nulling the file first flushes it before the rename and keeps the
				// finally block from closing it again.
				outfile.close();
				outfile = null;
				renameFile();
			}

			if (listener != null) {
				listener.downloadCompleted(arg);
			}
		} catch (Throwable t) {
			if (listener != null) {
				listener.downloadError(arg, t);
			}
		} finally {
			try {
				if (outfile != null) {
					 outfile.close();
				}
					
				if (inStream != null) {
					inStream.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Deletes an existing target before renaming the temp file onto it; exceptions are swallowed.
	 */
	private void renameFile() {
		try {
			File dstFile = new File(targetFile);
			if (dstFile.exists()) {
				dstFile.delete();
			}
			File tempFile = new File(targetFile + DOWNLOAD_SUFFIX);
			tempFile.renameTo(dstFile);
		} catch (Exception e) {

		}
	}
}
