/*
 * Checks HttpDownloader against a local HTTP server: resuming a partial .tmp file with a Range
 * request, renaming it to the target when complete, and the errors a missing path or a stop give
 * the listener. /file honours Range, while /slow ignores it and blocks until the release latch
 * opens, so a stop lands while its request is pending.
 */
package com.pelvorix.android.permmgrservice.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpDownloaderTest {
	static final byte[] BODY = "0123456789abcdefghij".getBytes();
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Holds /slow requests; stop opens it so no handler is still blocked when the server stops.
	 */
	final CountDownLatch release = new CountDownLatch(1);
	HttpServer server;
	/**
	 * Range header of the latest /file request, null when absent; volatile because a server thread
	 * writes it.
	 */
	volatile String range;

	/** Records the listener's calls; await() returns the error, null once completed. */
	static class Listener implements HttpDownloader.HttpDownloadListener {
		final CountDownLatch done = new CountDownLatch(1);
		volatile Throwable error;

		public void downloadStarted(Object arg) {
		}

		public void downloadProgress(Object arg, long totalSize, long downloadedSize) {
		}

		public void downloadError(Object arg, Throwable t) {
			error = t;
			done.countDown();
		}

		public void downloadCompleted(Object arg) {
			done.countDown();
		}

		/**
		 * Waits at most 10 s, and after a timeout also returns null.
		 */
		Throwable await() throws InterruptedException {
			done.await(10, TimeUnit.SECONDS);
			return error;
		}
	}

	@Before
	public void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/file", exchange -> {
			range = exchange.getRequestHeaders().getFirst("Range");
			// Keeps only the digits, so "bytes=4-" gives 4 and the reply is 206 with the last 16
			// of the 20 bytes.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			exchange.sendResponseHeaders(range == null ? 200 : 206, BODY.length - from);
			exchange.getResponseBody().write(Arrays.copyOfRange(BODY, from, BODY.length));
			exchange.close();
		});
		server.createContext("/slow", exchange -> {
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(200, BODY.length);
			exchange.getResponseBody().write(BODY);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		release.countDown();
		server.stop(0);
	}

	HttpDownloader downloader(String path, File target, Listener listener) {
		HttpDownloader downloader = new HttpDownloader("http://127.0.0.1:"
				+ server.getAddress().getPort() + path);
		downloader.setFileTarget(target.getPath());
		downloader.setNotifyListener(listener);
		return downloader;
	}

	@Test
	public void fileDownloadResumesTheTmpFileAndRenamesItWhenComplete() throws Exception {
		File target = new File(folder.getRoot(), "apk/app.apk");
		Listener listener = new Listener();
		HttpDownloader downloader = downloader("/file", target, listener);
		// Four bytes are already on disk, so the resume asks for bytes=4-.
		Files.write(new File(target + ".tmp").toPath(), "0123".getBytes());
		downloader.resumeDownload();
		assertNull(listener.await());
		assertEquals("bytes=4-", range);
		// The content size is the whole 20 bytes, not the 16 sent.
		assertEquals(BODY.length, downloader.getContentSize());
		assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
		assertFalse(new File(target + ".tmp").exists());
	}

	@Test
	public void httpErrorsAndStopReachTheListener() throws Exception {
		File target = new File(folder.getRoot(), "app.apk");
		Listener missing = new Listener();
		// /none has no context, so the server answers 404, which HttpURLConnection reports as
		// FileNotFoundException.
		downloader("/none", target, missing).startDownload();
		assertEquals(java.io.FileNotFoundException.class, missing.await().getClass());
		assertFalse(target.exists());

		Listener stopped = new Listener();
		HttpDownloader downloader = downloader("/slow", target, stopped);
		downloader.startDownload();
		// The stop comes while /slow is still held; counting the latch down then lets the handler
		// finish.
		downloader.stopDownload();
		release.countDown();
		assertEquals(HttpDownloader.user_cancelled, stopped.await().getMessage());
		assertFalse(target.exists());

		// resumed after the stop, from a server that ignores the Range header
		Files.write(new File(target + ".tmp").toPath(), "0123".getBytes());
		Listener resumed = new Listener();
		downloader.setNotifyListener(resumed);
		downloader.resumeDownload();
		assertNull(resumed.await());
		assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
	}
}
