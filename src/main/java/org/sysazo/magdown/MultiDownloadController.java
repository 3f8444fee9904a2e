/*
 * Abstract base for downloading a numbered range of images in parallel. Worker threads share the
 * counter imgIdx and claim indexes from it under the controller's monitor. For each index, a
 * worker builds the address from targetAddress, the zero-padded number and the suffix, and saves
 * the image into downloadFolder, skipping files that already exist. Pausing uses a volatile flag
 * plus wait/notifyAll on the same monitor. The last worker to finish merges the per-worker counts
 * and triggers onAllDownloadDone. The setters must be called before startDownload, because the
 * workers read the fields directly.
 */
package org.sysazo.magdown;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.sysazo.magdown.ctl.ResponseStreamHandler2;
import org.sysazo.magdown.ctl.net.WebToolkit;
import org.sysazo.magdown.entity.MagazineMetaInfo;

public abstract class MultiDownloadController {
	private static Logger log = Logger.getLogger(MultiDownloadController.class.getName());
	/**
	 * Base used by setDirUrl. retrieveMetaInfo replaces it for any address that does not contain
	 * "vvshu".
	 */
	private String repositoryDir = "http://img1.vvshu.com";
	/**
	 * Pads numbers to at least three digits: 7 becomes "007", 1234 stays "1234". One per thread, as
	 * DecimalFormat is not thread-safe.
	 */
	private ThreadLocal<DecimalFormat> noFormat = ThreadLocal.withInitial(() -> new DecimalFormat("000"));
	protected String targetAddress;

	/**
	 * Both ends of the range are inclusive: the defaults fetch 154 files, 051 through 204.
	 */
	protected int startIdx = 51;
	protected int endIdx = 204;

	protected int nThread = 4;
	protected int downloadCount = 0;
	private String imgSuffix = ".jpg";
	protected File downloadFolder = new File("download");
	/**
	 * Next index to hand out. Read and advanced only while holding the controller's monitor.
	 */
	private int imgIdx = 0;
	private volatile boolean pause = false;
	private volatile boolean started = false;
	/**
	 * Number of workers still running, guarded by the monitor. When it reaches zero, the run is
	 * over.
	 */
	private int numOfRunning = 0;
	
	private int proxyPort;
	private String proxyAddress;
	private boolean proxyEnabled;
    
	protected WebToolkit connector;
	protected DownloadStatusHandler downloadHandler;
	/**
	 * Bytes ready for an index. A worker removes its index's entry and writes those bytes instead
	 * of fetching.
	 */
	protected Map<Integer, byte[]> caches = new  HashMap<Integer, byte[]>();
	protected Thread[] threads;

	public MultiDownloadController() {
		connector = new WebToolkit(false);

	}


	public MultiDownloadController(String url) {
		this();
		setTargetAddress(url);
	}

	public void setTargetAddress(String url) {
		this.targetAddress = url;
		if (!targetAddress.endsWith("/")) {
			targetAddress += "/";
		}
	}

	public void setDirUrl(String url) {
		if (url == null) {
			return;
		}
		if (!url.endsWith("/")) {
			url += "/";
		}
		targetAddress = repositoryDir;
		if (url.startsWith("/")) {
			targetAddress += url;
		} else {
			targetAddress += "/" + url;
		}
	}

	public void setFileSuffix(String name) {
		this.imgSuffix = name;
	}

	public void setStartIndex(int i) {
		this.startIdx = i;
	}

	public void setEndIndex(int i) {
		this.endIdx = i;
	}

	public void setNumOfThread(int n) {
		this.nThread = n;
	}

	public void setDownloadFolder(File f) {
		this.downloadFolder = f;

	}

	public void enableProxy(String address, int port) {
        this.proxyAddress = address;
        this.proxyPort = port;
        this.proxyEnabled = true;
	}

	public void disableProxy() {
		this.proxyEnabled = false;
	}

	/**
	 * Pausing only sets the flag, and each worker stops before claiming its next index. Resuming
	 * must also wake the workers blocked in wait.
	 */
	public void setPause(boolean pause) {
		this.pause = pause;
		log.fine(pause?" pause ":"continue");
		if (!pause) {
			synchronized (this) {
				this.notifyAll();
			}
		}
	}

	public boolean isPause() {
		return pause;
	}

	/**
	 * The claim counter is reset to startIdx, and workers numbered 1 to nThread are started.
	 * numOfRunning is set before any worker can decrement it.
	 */
	public synchronized void startDownload(DownloadStatusHandler handler) {
		this.downloadCount = 0;
		if (!downloadFolder.exists()) {
			downloadFolder.mkdirs();
		}
		started = true;

		this.downloadHandler = handler;
		if (proxyEnabled) {
			
		}
		imgIdx = startIdx;
		threads = new Thread[nThread];
		numOfRunning = nThread;
		for (int i = 0; i < nThread; i++) {
			threads[i] = new Thread(new DownloadTask(i +1, handler));
			threads[i].start();
		}
	}

	/**
	 * Requires startDownload first, because threads is null until then.
	 */
	public void joinDownloadThreads() throws InterruptedException{
		for (int i=0;i<nThread;i++) {
			threads[i].join();
		}
	}
	/**
	 * A worker notices the interrupt at its next claim check, while paused, or while sleeping
	 * between attempts.
	 */
	public synchronized void interruptDownload() {
		if (started) {
			for (int i = 0; i < nThread; i++) {
				threads[i].interrupt();
			}
		}
	}

	public synchronized boolean isStarted() {
		return started;
	}

	// worker thread
	protected  void endDowload() {
		started = false;
		
		log.fine("shutdown connection manager");
		downloadHandler.onAllDownloadDone(downloadCount);
		caches.clear();
	}

	/**
	 * While a run is active, this starts an extra worker immediately, counted as running and kept
	 * in threads. Otherwise it only raises the count used by the next start.
	 */
	public synchronized void addThread() {
		if (started) {
			nThread++;
			numOfRunning++;
			threads = Arrays.copyOf(threads, nThread);
			threads[nThread - 1] = new Thread(new DownloadTask(nThread, downloadHandler));
			threads[nThread - 1].start();
		} else {
			this.setNumOfThread(nThread + 1);
		}
	}

	/**
	 * The charset falls back to GB2312 when the response gives none. A single instance is shared,
	 * so each fetch overwrites info.
	 */
	private class MetaInfoHandler implements ResponseStreamHandler2 {
		MagazineMetaInfo info;
		@Override
		public void handleStream(int code, InputStream in, String charset) throws Exception {
			info = new MagazinePageParser(in, charset != null ? charset : "GB2312").parse();
		}

		@Override
		public void handleException(Exception ex) {
			log.warning(ex.getMessage());
		}
		
		public MagazineMetaInfo returnInfo() {
			return info;
		}
	}
	private MetaInfoHandler metaInfoHandler = new MetaInfoHandler();
	/**
	 * The metadata comes back through the shared handler after doGet returns. Any failure is
	 * logged and rethrown unchanged.
	 */
	public  MagazineMetaInfo retrieveMetaInfo(String address) throws Exception {
		MagazineMetaInfo info = null;
		try {
			connector.doGet(address, metaInfoHandler);
			info = metaInfoHandler.returnInfo();
			if (!address.contains("vvshu")) {
			    repositoryDir = "http://www.zazhimi.com/aazzmpic";
			}
			return info;
		} catch(Exception ex) {
			log.log(Level.SEVERE, "", ex);
			throw ex;
		}
	}
	
	public abstract <T> T downloadSingleFile(int idx, DownloadStreamHandler<T> handler, boolean getOnly) throws Exception;

	public static interface DownloadStreamHandler<T> {
	    T handleStream(InputStream in);
	}
	
	/**
	 * success becomes true only for a 2xx status whose whole body was written to the file.
	 */
	private class DownloadResponseHandler implements ResponseStreamHandler2 {

		public boolean success = false;
		private File f;
		public DownloadResponseHandler(File f) {
			this.f = f;
		}
		@Override
		public void handleStream(int status, InputStream in, String charset) throws Exception {
			if (status > 299 || status < 200) {
				success = false;
				return;
			}
			// A read that breaks off midway leaves no partial file, which a rerun would skip.
			try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f))) {
				for (int buf = in.read(); buf != -1; buf = in.read()) {
					out.write(buf);
				}
			} catch (IOException e) {
				f.delete();
				throw e;
			}
			in.close();
			success = true;
		}

		@Override
		public void handleException(Exception ex) {
			log.log(Level.WARNING, "", ex);
		}
		
	}

	protected String picAddress(int idx) {
		String numStr = noFormat.get().format(idx);
		String url = targetAddress + numStr + imgSuffix;
		return url;
	}

	protected String getReferer() {
		return targetAddress; 
	}
	
	/**
	 * One worker loop: it claims an index, then gets the bytes from the cache or fetches them,
	 * then writes the file and reports the result. It repeats until the range runs out or it is
	 * interrupted.
	 */
	class DownloadTask implements Runnable {
		private DownloadStatusHandler handler;
		private int id;
		private String lastDownloadFile = "";
		public DownloadTask(int id, DownloadStatusHandler handler) {
			this.handler = handler;
			this.id = id;
		}

		/**
		 * Counts only this worker's successful writes. It is added to the controller's total when
		 * the worker exits.
		 */
		private int downloadCount = 0;

		public int getDownloadCount() {
			return downloadCount;
		}

		public void run() {
			int no = 0;
			while (true) {

				// The pause check comes before the next index is claimed, so a paused worker holds
				// no index. The flag is read again under the monitor, so a resume between the two
				// reads is not missed. An interrupt while paused ends this worker.
				if (pause) {
					try {
						synchronized (MultiDownloadController.this) {
												
							log.fine(Thread.currentThread().getName() + " is paused ");
							handler.onPaused(id, lastDownloadFile);
							while (pause) {
								MultiDownloadController.this.wait();
							}
						}
					} catch (InterruptedException ie) {
						log.log(Level.SEVERE, "", ie);
						break;
					}
				}
				// Claiming the index under the monitor gives each index to exactly one worker. The
				// loop ends once the counter passes endIdx, or once the worker is interrupted.
				synchronized (MultiDownloadController.this) {
					if (imgIdx > endIdx || Thread.currentThread().isInterrupted()) {
						log.fine(Thread.currentThread().getName() + " is done, imgIdx =  " + imgIdx + " endIdx=" + endIdx);

						break;

					}
					no = imgIdx++;
				}
				String numStr = noFormat.get().format(no);
				String url = picAddress(no);
				// With no suffix set, the suffix is taken from the last dot in the address, or
				// ".dat" if there is no usable dot.
				if (imgSuffix == null) {
					int dotPos = url.lastIndexOf(".");
					if (dotPos > 0) {
						imgSuffix = url.substring(dotPos);
					} else {
						imgSuffix = ".dat";
					}
				}
				System.out.println(Thread.currentThread().getName() + " starts to download: " + url);
				File f = new File(downloadFolder, numStr + imgSuffix);

				// An existing file is reported and skipped, and it is not counted as downloaded.
				if (f.exists()) {
					handler.onFileExists(id, f.getName());
					continue;
				}
				String msg = f.getName() + " (" + url + ")";
				handler.onFileDownloadStart(id, msg);
				try {
					byte[] bytes = caches.remove(no);
					if (bytes == null) {
						boolean responseFailed = true;
						// At most five attempts, 500 ms apart. After the last one fails, the index
						// is reported as failed and never tried again.
						for (int rc = 0; rc < 5; rc++) {
						    DownloadResponseHandler h = new DownloadResponseHandler(f);
							connector.doGet(url, h);
							if (h.success) {
								responseFailed = false;
								break;
							} else {
								log.info("retry " + (rc + 1) + " downloading the No." + no + " file");
								handler.onFileDownloadStart(id, "第" + (rc + 1) + "次下载失败，尝试再次下载" + msg);
								Thread.sleep(500);
							}

						}

						if (responseFailed) {
							handler.onFileDownloadFail(id, msg, null, "");
							continue;
						}				
					} else {
						log.fine("use cached data for " + no);

						InputStream in = new ByteArrayInputStream(bytes);
						BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f));
						for (int buf = in.read(); buf != -1; buf = in.read()) {
							out.write(buf);
						}
						out.close();
						in.close();
					}
					downloadCount ++;
					handler.onFileDownloadDone(id, msg);

					lastDownloadFile = f.getName();

					System.out.println(Thread.currentThread().getName() + " finish downloading: " + url);
				} catch (InterruptedException ie) {
					// interrupted while waiting between attempts: the worker ends
					log.log(Level.FINE, "", ie);
					break;
				} catch (Exception ex) {
					log.log(Level.WARNING, Thread.currentThread().getName() + " encount error during downloading "
							+ url, ex);
					handler.onFileDownloadFail(id, msg, ex, "");
				}

			}
			

			// Merging counts under the monitor keeps the total correct. Only the worker that
			// brings numOfRunning to zero ends the run.
			synchronized (MultiDownloadController.this) {
				numOfRunning--;
				log.fine("numOfRunning=" + numOfRunning);
				MultiDownloadController.this.downloadCount += downloadCount;
				if (numOfRunning == 0) {
					// this is the last thread finished its job
					endDowload();
				}
			}
			
		}

	}




	public static void main(String[] args) throws Exception {
	}

}
