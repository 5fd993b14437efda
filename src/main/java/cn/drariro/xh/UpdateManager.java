/*
 * Downloads an update package through the system DownloadManager, shows a progress dialog while it
 * runs, and hands the finished file to the package installer. startUpdateApp enqueues the request,
 * registers a completion receiver and a content observer on the downloads provider, then shows the
 * dialog. The observer re-queries the download by curDownId to move the bar. The receiver, once it
 * sees the matching id, unregisters both listeners, dismisses the dialog and calls installApk.
 * curDownId, progressDialog, downloadObserver and manager are the state these share, so
 * startUpdateApp must run before either callback can do anything.
 */
package cn.drariro.xh;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;

@TargetApi(11)
public class UpdateManager {
	
	/**
	 * Registered with descendants included, so a change to any row under this URI triggers
	 * onChange.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");
	
	Activity activity;
	String verName, pkgUrl;
	File downDir;
	File curDownFile;
	DownloadChangeObserver downloadObserver;
	/**
	 * Stays -1 until enqueue returns an id; both callbacks use it to pick this download out of any
	 * others.
	 */
	long curDownId;
	ProgressDialog progressDialog;
	DownloadManager manager;
	
	public UpdateManager(Activity activity, String verName, String pkgUrl) {
		this.activity = activity;
		this.verName = verName;
		this.pkgUrl = pkgUrl;
		// The "apks" subdirectory matches the one passed to setDestinationInExternalFilesDir, so
		// curDownFile points at the real download target.
		this.downDir = activity.getExternalFilesDir("apks");
		if(!downDir.exists()) downDir.mkdirs();
		Log.i(UpdateManager.class.getName(), "download dir: " + downDir);
		
		this.curDownId = -1;
		this.manager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
	}
	
	@TargetApi(11)
	protected void setupDownloadRequest(DownloadManager.Request down){
		down.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
	}
	
	/**
	 * True only for the read-write mounted state; a read-only mount gives false.
	 */
	protected boolean checkSDCard() {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}
	
	public void startUpdateApp() {
		Uri uri = Uri.parse(pkgUrl);
		String fileName = uri.getLastPathSegment();
		curDownFile = new File(downDir, fileName);
		// Clears an earlier copy at the same path before the new download writes there.
		if(curDownFile.exists()) curDownFile.delete();
		
		Log.i(UpdateManager.class.getName(), "download " + uri + " to file: " + curDownFile);
		// 创建下载任务
		DownloadManager.Request down = new DownloadManager.Request(uri);
		
		down.setDestinationInExternalFilesDir(activity, "apks", fileName);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) setupDownloadRequest(down);
		// The regex matches the literal "{verName}", and every occurrence is replaced.
		down.setTitle(activity.getString(R.string.update_download_title).replaceAll("\\{verName\\}", verName));
		down.setDescription(activity.getString(R.string.update_download_desc).replaceAll("\\{verName\\}", verName));
		down.setMimeType("application/vnd.android.package-archive");
        //加入下载队列  
        curDownId = manager.enqueue(down);
        //注册下载广播  
        activity.registerReceiver(new DownloadCompleteReceiver(), 
        		new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)); 
        //创建一个进度条   
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.update_progress_title);
        progressDialog.setMessage(activity.getString(R.string.update_progress_msg));
        progressDialog.setIcon(R.drawable.ic_launcher);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(false);
        // 100 is only a placeholder; the first onChange replaces it with the byte total.
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.show();

        // With a null Handler, onChange is not posted to a Looper and runs on the thread that
        // delivers the notification.
        downloadObserver = new DownloadChangeObserver(null);  
        //设置下载内容观察者  
        activity.getContentResolver().registerContentObserver(
        		CONTENT_URI,
        	    true,
        	    downloadObserver);
	}
	
	protected void installApk(Uri apk) {
		Log.i(UpdateManager.class.getName(), "installing: " + apk);
		try {
			Intent intent = new Intent();
			//执行动作
			intent.setAction(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// From N on, the downloaded-file URI is read through a grant, so the read-permission
			// flag is set; older versions set only FLAG_ACTIVITY_NEW_TASK, since setFlags replaces
			// the flags each time.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType(apk,"application/vnd.android.package-archive");
			} else { 
				intent.setDataAndType(apk,"application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
            //执行的意图
	        if (activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
	            activity.startActivity(intent);
	        }
		} catch(Throwable e) {
			Log.e(UpdateManager.class.getName(), "install error! [" + apk + "]", e);
		}
	}
	
	class DownloadChangeObserver extends ContentObserver{  
		public DownloadChangeObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			DownloadManager.Query query = new DownloadManager.Query();  
			query.setFilterById(curDownId);  
			Cursor c = manager.query(query);  
			// An unknown id gives an empty cursor, so the bar is left as it is.
			if (c!=null && c.moveToFirst()) {
				int totalColumn = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);  
				int currentColumn = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
				// The bar counts bytes, e.g. total 5,000,000 and current 1,250,000 shows 25%.
				int totalSize = c.getInt(totalColumn);
				int currentSize = c.getInt(currentColumn);
				//更新进度条
				progressDialog.setMax(totalSize);
				progressDialog.setProgress(currentSize);
				Log.i(UpdateManager.class.getName(), "progress: " + currentSize + "/" + totalSize);
				// While the total is still unknown it reads -1, and current 0 >= -1 would be true,
				// so the totalSize > 0 test keeps the dialog from closing early.
				if(totalSize > 0 && currentSize >= totalSize) {
					progressDialog.dismiss();
				}
			}
			if (c != null) c.close();
		}
	}
	
	class DownloadCompleteReceiver extends BroadcastReceiver {  
			//在BroadcastReceiver中接收广播  
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				// Only the download started here is handled; completions with other ids leave both
				// listeners registered.
				if(downId == curDownId) {
					// 下载结束：注销下载广播和下载内容观察者
					activity.unregisterReceiver(this);
					activity.getContentResolver().unregisterContentObserver(downloadObserver);
					progressDialog.dismiss();
					Uri uri = manager.getUriForDownloadedFile(downId);
					Log.i(UpdateManager.class.getName(), "UriForDownloadedFile: " + uri);
					installApk(uri);
				}
			}
		}
	}
}
