/*
 * Runs three background jobs as AsyncTasks, each sending its string result to the Handler given to
 * the matching start method: wiping the app's data directory, clearing the image cache through
 * FileCache, and the sources update, which wipes the same directory. Each start method keeps one
 * task per kind and starts a new one only when none exists or the last one has finished; otherwise
 * it shows a busy MessageDialog. The data and image resets show a spinner dialog and also store it
 * in progressDialog, which cancelTasks closes along with all three tasks.
 */
package nl.branotor.mocambique;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;

/**
 * Runs the app data reset, image cache reset and sources update in the
 * background and reports the result to the given handler.
 * 
 */
public class AppResetManager {

	private Context context;
	/**
	 * Each start method overwrites this field, so any task that finishes later posts to the
	 * handler from the most recent start call, not the one that launched it.
	 */
	private Handler handler;
	private DataResetTask resetTask;
	private ImagesResetTask imagesTask;
	private SourcesUpdateTask updateTask;
	/**
	 * Shared by all three tasks; each one sets its own success value and hands it on as its
	 * result, so a task started next cannot change what an earlier one reports.
	 */
	private String resultMessage = "app_reset_failed";
	private ProgressDialog progressDialog;

	public AppResetManager(Context context) {
		this.context = context;
	}

	/**
	 * An AsyncTask cancelled before it finishes gets onCancelled instead of onPostExecute, so its
	 * notifyResult never runs and no message reaches the handler. Only the dialog currently held
	 * in progressDialog is closed here.
	 */
	public void cancelTasks() {
		if (progressDialog != null) {
			progressDialog.cancel();
		}
		if (resetTask != null) {
			resetTask.cancel(true);
		}
		if (imagesTask != null) {
			imagesTask.cancel(true);
		}
		if (updateTask != null) {
			updateTask.cancel(true);
		}
	}

	/**
	 * An AsyncTask instance can execute only once, so a fresh task is built when there is none or
	 * the previous one is FINISHED. A PENDING or RUNNING task leads to the busy dialog instead.
	 * The handler is stored even in that busy case.
	 */
	public void startDataReset(Handler handler) {
		this.handler = handler;
		if (resetTask == null) {
			resetTask = new DataResetTask();
			resetTask.execute("");
		} else if (resetTask.getStatus() == AsyncTask.Status.FINISHED) {
			resetTask = new DataResetTask();
			resetTask.execute("");
		} else {
			new MessageDialog(context, "", context.getString(R.string.info_message_app_busy)).show();
		}
	}

	/**
	 * Same one-at-a-time rule as startDataReset, applied to the image cache task.
	 */
	public void startImagesReset(Handler handler) {
		this.handler = handler;
		if (imagesTask == null) {
			imagesTask = new ImagesResetTask();
			imagesTask.execute("");
		} else if (imagesTask.getStatus() == AsyncTask.Status.FINISHED) {
			imagesTask = new ImagesResetTask();
			imagesTask.execute("");
		} else {
			new MessageDialog(context, "", context.getString(R.string.info_message_app_busy)).show();
		}
	}

	/**
	 * Same one-at-a-time rule as startDataReset, applied to the sources update task.
	 */
	public void startSourcesUpdate(Handler handler) {
		this.handler = handler;
		if (updateTask == null) {
			updateTask = new SourcesUpdateTask();
			updateTask.execute("");
		} else if (updateTask.getStatus() == AsyncTask.Status.FINISHED) {
			updateTask = new SourcesUpdateTask();
			updateTask.execute("");
		} else {
			new MessageDialog(context, "", context.getString(R.string.info_message_app_busy)).show();
		}
	}

	/**
	 * Deletes the same directory contents as DataResetTask, but shows no progress dialog and
	 * reports "sources_update_succeeded".
	 */
	private class SourcesUpdateTask extends AsyncTask<String, Integer, String> {

		public SourcesUpdateTask() {
		}

		@Override
		protected String doInBackground(String... params) {
			return clearCacheFiles(params);
		}

		@Override
		protected void onPostExecute(String result) {
			this.notifyResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			this.reportProgress(progress);
		}

		protected String clearCacheFiles(String... params) {
			// The parent of the cache directory is the app's private data folder. Every entry
			// there except "lib" is removed recursively. For example, with entries cache,
			// databases and lib, only lib survives.
			File cacheDirectory = context.getCacheDir();
			// Get all the cache files from it's parent directory
			File resultsDirectory = new File(cacheDirectory.getParent());

			if (resultsDirectory.exists()) {
				for (String resultsFile : resultsDirectory.list()) {
					if (!resultsFile.equals("lib")) {
						deleteRecursive(new File(resultsDirectory, resultsFile));
					}
				}
			}

			// This success key is set whatever happened: the boolean from deleteRecursive is not
			// checked, so a partial deletion still reports success.
			resultMessage = "sources_update_succeeded";
			return resultMessage;
		}

		/**
		 * Runs on the UI thread from onPostExecute; the result string is sent under
		 * "handler_has_message".
		 */
		protected synchronized void notifyResult(String result) {
			super.onPostExecute(result);
			if (!isCancelled()) {
				Message message = new Message();

				Bundle bundle = new Bundle();
				bundle.putString("handler_has_message", result);
				message.setData(bundle);

				handler.sendMessage(message);
			}
		}

		protected void reportProgress(Integer... values) {
			super.onProgressUpdate(values);
		}

		/**
		 * Works depth first: children are deleted before their directory, because File.delete
		 * fails on a non-empty directory. It returns false at the first child that cannot be
		 * removed, leaving later siblings and the parent in place. For example, if a directory
		 * holds a.txt and sub/ and a.txt fails, sub is never visited.
		 */
		public boolean deleteRecursive(File fileOrDirectory) {
			boolean returnStatus = false;

			if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
				String[] fileList = fileOrDirectory.list();
				for (int i = 0; i < fileList.length; i++) {
					boolean success = deleteRecursive(new File(fileOrDirectory,
							fileList[i]));
					if (!success) {
						return returnStatus;
					}
				}
			}
			// For a plain file this is the only step. delete() returns false when the file could
			// not be removed.
			returnStatus = fileOrDirectory.delete();

			return returnStatus;
		}
	}

	/**
	 * Clears the image cache through FileCache while a spinner dialog is shown, then reports
	 * "app_reset_images_succeeded".
	 */
	private class ImagesResetTask extends AsyncTask<String, Integer, String> {
		private ProgressDialog dialog;

		public ImagesResetTask() {
		}

		@Override
		protected String doInBackground(String... params) {
			return resetImages(params);
		}

		@Override
		protected void onPostExecute(String result) {
			this.notifyResult(result);
		}

		@Override
		protected void onPreExecute() {
			// The progress field is shared, so cancelTasks closes only the latest dialog; each task
			// closes its own when it ends.
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle(context.getString(R.string.info_title_app_reset_images));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(context.getString(R.string.info_message_app_reset_images));
			progressDialog.show();
			dialog = progressDialog;
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			this.reportProgress(progress);
		}

		protected String resetImages(String... params) {

			FileCache imageCache = new FileCache(context);
			imageCache.clearCache();

			resultMessage = "app_reset_images_succeeded";
			return resultMessage;
		}

		/**
		 * Runs on the UI thread. It closes the dialog this task opened, not whatever
		 * progressDialog holds now, then posts the result under the key "handler_has_message".
		 */
		protected synchronized void notifyResult(String result) {
			super.onPostExecute(result);
			if (!isCancelled()) {
				if (dialog != null) {
					dialog.cancel();
				}
				Message message = new Message();

				Bundle bundle = new Bundle();
				bundle.putString("handler_has_message", result);
				message.setData(bundle);

				handler.sendMessage(message);
			}
		}

		protected void reportProgress(Integer... values) {
			super.onProgressUpdate(values);
		}
	}

	/**
	 * Wipes the data folder contents (everything except "lib") under an app-reset spinner dialog,
	 * then reports "app_reset_succeeded".
	 */
	private class DataResetTask extends AsyncTask<String, Integer, String> {
		private ProgressDialog dialog;

		public DataResetTask() {
		}

		@Override
		protected String doInBackground(String... params) {
			return resetData(params);
		}

		@Override
		protected void onPostExecute(String result) {
			this.notifyResult(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle(context.getString(R.string.info_title_app_reset));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(context.getString(R.string.info_message_app_reset_data));
			progressDialog.show();
			dialog = progressDialog;
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			this.reportProgress(progress);
		}

		protected String resetData(String... params) {
			File cacheDirectory = context.getCacheDir();
			// Get all the cache files from it's parent directory
			File resultsDirectory = new File(cacheDirectory.getParent());

			if (resultsDirectory.exists()) {
				for (String resultsFile : resultsDirectory.list()) {
					if (!resultsFile.equals("lib")) {
						deleteRecursive(new File(resultsDirectory, resultsFile));
					}
				}
			}

			resultMessage = "app_reset_succeeded";
			return resultMessage;
		}

		/**
		 * Closes this task's own dialog first, then posts the result to the current handler under
		 * "handler_has_message".
		 */
		protected synchronized void notifyResult(String result) {
			super.onPostExecute(result);
			if (!isCancelled()) {
				if (dialog != null) {
					dialog.cancel();
				}
				Message message = new Message();

				Bundle bundle = new Bundle();
				bundle.putString("handler_has_message", result);
				message.setData(bundle);

				handler.sendMessage(message);
			}
		}

		protected void reportProgress(Integer... values) {
			super.onProgressUpdate(values);
		}

		/**
		 * Same depth-first deletion as in SourcesUpdateTask: it stops at the first child that
		 * fails and returns false without deleting the parent.
		 */
		public boolean deleteRecursive(File fileOrDirectory) {
			boolean returnStatus = false;

			if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
				String[] fileList = fileOrDirectory.list();
				for (int i = 0; i < fileList.length; i++) {
					boolean success = deleteRecursive(new File(fileOrDirectory,
							fileList[i]));
					if (!success) {
						return returnStatus;
					}
				}
			}
			returnStatus = fileOrDirectory.delete();

			return returnStatus;
		}
	}
}
