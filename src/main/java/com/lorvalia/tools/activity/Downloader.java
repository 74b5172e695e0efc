/*
 * Downloads one URL into a local file with several threads, each fetching its own byte range
 * through an HTTP Range request and saving its byte count through InfoDao so a later prepare() can
 * resume. prepare() must run before start(). When isFirst reports true, prepare() sends a HEAD
 * request, sizes the file and splits it into ranges; otherwise it reloads the saved ranges and
 * sums the bytes already done. start() runs one DownloadThread per range; threads poll the shared
 * state between buffers for pause or reset, and onThreadFinished counts them down to report the
 * outcome through the handler.
 */
package com.lorvalia.tools.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.android.server.NetworkManagementSocketTagger;
import com.lorvalia.tools.activity.cache.ReflectUtil;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件下载器
 */
public class Downloader {

	private String url; // 下载器网络标识
	/**
	 * Counts down as each range thread finishes and is restored from initialThreadCount once it
	 * reaches zero.
	 */
	private int threadCount; // 线程数
	private int initialThreadCount; // 初始线程数
	private List<DownloadInfo> threads; // 各线程的下载信息
	private static int progress; // 下载进度
	private int fileLength; // 文件大小
	private InfoDao infoDao; // 数据访问接口
	private int state = STATE_RESET; // 下载器状态
	private int retries = 0;
	// 下载出错
	private boolean hasError = false;
	private int pending = 0;
	private boolean working = false;
	private Context context;
	private SharedPreferences prefs;
	/**
	 * Holds 90000 plus the last HTTP response code (a 206 gives 90206) or a preset code when no
	 * response was read; each request saves it through UpdateScheduler.
	 */
	private long statusCode;
	private Handler handler;
	private String filePath;
	private String where;// activity or service
	private static boolean canDownload = true;
	public static boolean enabled = false;
	public static boolean retrying = false;
	private String label = "";

	private String passwordA = "123456";
	private String passwordB = "123456";
	private String passwordC = "123456";
	private String passwordD = "123456";

	public Downloader(String urlStr, String filePath, int threadCount, Context context, Handler handler, String where) {

		log("-digi-Downloader-urlstr="+urlStr);
		log("-digi-Downloader-where="+where);
		this.url = urlStr;
		this.filePath = filePath;
		this.threadCount = threadCount;
		this.initialThreadCount = threadCount;
		this.handler = handler;
		this.where = where;
		this.context = context;
		this.working = false;
		infoDao = new InfoDao(context);
		prefs = context.getSharedPreferences("checkedState", Context.MODE_PRIVATE);

	}

	private static void log(String str) {
		AppConfig.log("Downloader", str);
	}

	/**
	 * 重置下载器状态
	 */
	public void reset() {
		canDownload = false;
		setState(STATE_RESET);
	}

	public synchronized void onThreadFinished() {

		// The method is synchronized, so this decrement is not lost when several range threads
		// finish at once.
		threadCount--;
		log("threadCount==00==" + threadCount);
		working = false;
		if (threadCount == 0) {
			log("--Downloader--11--");
			// Restoring the count lets the next start() count its threads down again from the full
			// number.
			threadCount = initialThreadCount;
			log("threadCount==11==state==" + state);
			// From a service the outcome is always reported, with 313 on success and 278 on error;
			// from an activity only an error during an active download is reported.
			if (where.equals("service")) {
				log("--Downloader--00--");
				if (!hasError) {
					handler.sendEmptyMessage(313);
				} else {
					handler.sendEmptyMessage(278);
					hasError = false;
				}
			} else if (where.equals("activity")) {
				if (hasError && state == STATE_DOWNLOADING) {
					log("threadCount==11==" + threadCount);
					log("threadCount==22==state==" + state);
					hasError = false;
					handler.sendEmptyMessage(278);
				}
			}

		}

	}

	public static final int STATE_RESET = 1; // 重置状态
	public static final int STATE_DOWNLOADING = 2; // 下载中
	public static final int STATE_PAUSE = 3; // 下载已暂停

	public void setState(int state) {
		this.state = state;

	}

	public boolean isDownloading() {
		return this.state == STATE_DOWNLOADING;
	}

	public void pause() {
		canDownload = false;
		setState(STATE_PAUSE);
	}

	public boolean isPaused() {
		return this.state == STATE_PAUSE;
	}

	/**
	 * Starts the HEAD request on its own thread and then joins it, so the caller still blocks
	 * until fileLength is known.
	 */
	private void getDownloaderInfos() {
		log("-digi-getDownloaderInfos-init-");
		Thread getDownloaderInfosThread = new Thread() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {

					log("-digi-getDownloaderInfos-init-urlStr=" + url);
					URL requestUrl = new URL(url);
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
						try {
							ReflectUtil.invokeMethod(NetworkManagementSocketTagger.class, "setThreadSocketStatsTag", new Class[] { int.class }, new Object[] { 9 });
						} catch (Throwable e2) {
							log("NetworkManagementSocketTagger err2," + e2.toString());
						}
					}
					connection = (HttpURLConnection) requestUrl.openConnection();
					connection.setConnectTimeout(15000);
					connection.setRequestMethod("HEAD");
					// Asks for the body without compression, so the Content-Length header gives
					// the raw byte count that the ranges are cut from.
					connection.setRequestProperty("Accept-Encoding", "identity");

					// 预设错误码，取得响应码后覆盖
					statusCode = 90055L;
					statusCode = 90000 + connection.getResponseCode();

					// On any other code fileLength keeps its earlier value, which is zero for a
					// new downloader.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						fileLength = connection.getContentLength();
						try {
							File file = new File(filePath);
							if (!file.exists()) {
								file.createNewFile();
							}
							try (RandomAccessFile accessFile = new RandomAccessFile(file, "rwd")) {
								// Pre-sizes the file so that each range thread can seek to its own
								// offset and write there.
								accessFile.setLength(fileLength);
							}

						} catch (Throwable e2) {
							if (where.equals("activity")) {
								handler.sendEmptyMessage(290);
								canDownload = false;
							}
						}

					}
					connection.disconnect();

				} catch (Throwable e) {
					log("-digi-getDownloaderInfos-init-Exception-e="+e);

					if (where.equals("activity")) {
						log("-digi-getDownloaderInfos-init-Exception-0x119");
						handler.sendEmptyMessage(0x119);
						canDownload = false;
					} else {
						handler.sendEmptyMessage(278);
						canDownload = false;
					}

					e.printStackTrace();

				} finally {
					// Runs on success and on failure, so the code read above, or the 90055 preset
					// if none was read, is always saved.
					UpdateScheduler.saveDownloadState(context, statusCode);

				}
			}
		};
		getDownloaderInfosThread.start();
		try {
			getDownloaderInfosThread.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 设置下载进度
	public void setProgress(int progress) {
		Downloader.progress = progress;
	}

	public boolean isFirst(String path) {
		log("-digi-isFirst--urlStr2=" + path);
		log("-digi-isFirst--dao.isHasInfos(urlStr2)=" + infoDao.isHasInfos(path));
		return infoDao.isHasInfos(path);
	}

	public DownloadProgress prepare() {
		canDownload = true;
		DownloadProgress progressInfo = null;
		if (isFirst(url)) {
			log("-digi-getDownloaderInfos-isFirst");
			getDownloaderInfos();
			// Integer division leaves any remainder to the last range: 1000 bytes over 3 threads
			// gives range 333, so the ranges are 0..332, 333..665 and 666..999.
			int range = fileLength / threadCount;
			threads = new ArrayList<DownloadInfo>();
			for (int i = 0; i < threadCount - 1; i++) {
				DownloadInfo info = new DownloadInfo(i, i * range, (i + 1) * range - 1, 0, url);
				threads.add(info);
			}
			DownloadInfo info = new DownloadInfo(threadCount - 1, (threadCount - 1) * range, fileLength - 1, 0, url);
			threads.add(info);
			// Without a length from the server the ranges are empty, and none are saved.
			if (fileLength > 0) {
				infoDao.saveInfos(threads);
			}
			progressInfo = new DownloadProgress(fileLength, 0, url);

		} else {
			// 得到下载信息
			threads = infoDao.getInfos(url);
			log("not isFirst size=" + threads.size());

			// 计算下载进度

			int completeSize = 0;
			int totalSize = 0;
			for (DownloadInfo info : threads) {
				completeSize += info.getCompleteSize();
				// Both bounds are inclusive, so each range holds end minus start plus one bytes.
				totalSize += info.getEndPos() - info.getStartPos() + 1;
			}

			progressInfo = new DownloadProgress(totalSize, completeSize, url);

		}
		return progressInfo;
	}

	public class DownloadThread extends Thread {

		private int startByte;
		private int endByte;
		private int index;
		/**
		 * Bytes of this range already written; it sets the resume offset and is saved after every
		 * buffer.
		 */
		private int downloaded;
		private String threadUrl;

		public DownloadThread(int index, int startByte, int endByte, int completeSize, String urlStr) {
			this.index = index;
			this.startByte = startByte;
			this.endByte = endByte;
			this.downloaded = completeSize;
			this.threadUrl = urlStr;
		}

		@Override
		public void run() {

			RandomAccessFile accessFile = null;
			InputStream is = null;
			HttpURLConnection connection = null;

			try {

				URL requestUrl = new URL(threadUrl);
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
					try {
						ReflectUtil.invokeMethod(NetworkManagementSocketTagger.class, "setThreadSocketStatsTag", new Class[] { int.class }, new Object[] { 9 });
					} catch (Throwable e2) {
						log("NetworkManagementSocketTagger err2," + e2.toString());
					}
				}

				connection = (HttpURLConnection) requestUrl.openConnection();
				connection.setConnectTimeout(15000);
				connection.setRequestMethod("GET");
				statusCode = 90025L;
				// Resumes after the bytes already written: a range of 333..665 with 100 bytes done
				// asks for bytes=433-665.
				connection.setRequestProperty("Range", "bytes=" + (startByte + downloaded) + "-" + endByte);

				connection.setReadTimeout(10000);
				statusCode = 90000 + connection.getResponseCode();

				// Only a 206 partial response is written; a 200 with the whole body is treated as
				// an error, so no wrong bytes land at this offset.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {

					accessFile = new RandomAccessFile(filePath, "rwd");

					// 指定从文件的某个位置开始下载
					accessFile.seek(startByte + downloaded);
					is = connection.getInputStream();
					byte[] buffer = new byte[65536];
					int length = -1;
					while (true) {
						working = true;

						// 读满缓冲区或读到流末尾
						int filled = 0;
						// Keeps reading until the buffer is full or the stream ends, so that a
						// short buffer reliably means end of data.
						while (filled < 65536) {
							int read = is.read(buffer, filled, 65536 - filled);
							if (read == -1) {
								break;
							}
							filled += read;
						}
						length = filled;
						log("DownLoadThread read(buffer):" + length);

						// When the stream ends right on a buffer boundary, this pass writes zero
						// bytes and the loop still exits below.
						accessFile.write(buffer, 0, length);
						log("DownLoadThread accessFile.write");
						downloaded += length;
						// Saving the count after each write lets a paused or failed range resume
						// from its last full buffer.
						infoDao.updateInfos(index, downloaded, threadUrl);

						// 下载进度发送给Activity
						sendProgress(length);

						// A short buffer means the range is complete, so the loop ends before the
						// pause and reset checks.
						if (length < 65536) {
							break;
						}
						log("DownLoadThread state" + state);
						// Pause and reset are seen only between buffers, so up to one more 64 KB
						// buffer is written after either is requested.
						if (state == STATE_PAUSE) {
							log("DownLoadThread accessFile.write");
							break;
						}

						if (state == STATE_RESET) {
							break;
						}

					}

				} else {
					hasError = true;
					working = true;

					log("--Exception iserror--------" + hasError);
				}

			} catch (Throwable e) {

				log("Exception e11111--------" + index + "---thread-----" + e);
				statusCode = 90040L;
				hasError = true;
				working = true;
				log("--Exception11111 iserror--------" + hasError);
				e.printStackTrace();
			} finally {
				log(index + "---thread finish!!!---");
				UpdateScheduler.saveDownloadState(context, statusCode);
				// Reports completion before the stream, file and connection are closed, so the
				// handler can get the final message while they are still open.
				onThreadFinished();
				try {

					if (is != null)
						is.close();
					if (accessFile != null) {
						accessFile.close();
					}
					if (connection != null)
						connection.disconnect();
					working = false;

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}
	}

	/**
	 * 開辟多線程讀取文件
	 */
	public void start() {

		// canDownload is static, so pause() or reset() on any instance blocks every start() until
		// prepare() is called again.
		if (!canDownload) {
			return;
		}
		// Does nothing until prepare() has built the range list, and does nothing while the state
		// is already downloading, so threads are not started twice.
		if (threads != null) {
			if (this.state == STATE_DOWNLOADING) {
				return;
			}
			// 设置初始状态为下载中
			progress = 0;
			setState(STATE_DOWNLOADING);
			for (DownloadInfo info : threads) {
				// Each thread starts from its saved byte count, so ranges that are already done
				// resume at their end.
				DownloadThread thread = new DownloadThread(info.getThreadId(), info.getStartPos(), info.getEndPos(), info.getCompleteSize(), url);
				thread.start();
			}
		}
	}

	// 給Activity的進度消息
	public void sendProgress(int length) {

		// 发送进度消息
		Message msg = Message.obtain();
		msg.what = 291;
		msg.obj = url;
		// Carries the size of this one buffer, not a running total, so the receiver must add the
		// values up itself.
		msg.arg1 = length;
		// The message is only sent when the owner is an activity; from a service the bytes are
		// still saved but not reported.
		if (where.equals("activity")) {
			log("DownLoadThread sendMessage");
			handler.sendMessage(msg);
		}

	}

	// 獲取下載進度
	public int getProgress() {
		return progress;
	}

	public void clearError() {
		hasError = false;
	}

	/**
	 * 刪除配置信息
	 */
	public void deleteInfos(String urlStr) {
		// Removes the saved ranges for the URL, so isFirst and prepare() see that URL differently
		// on the next call.
		infoDao.delete(urlStr);
	}

}
