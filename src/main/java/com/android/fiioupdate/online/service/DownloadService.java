/*
 * Downloads update packages one at a time into the app's external "OTA" directory and keeps each
 * package's progress in a DownLoadInfo record, so a later run can resume with an HTTP range
 * request. Requests arrive as start commands or through the binder and go into a LinkedList queue.
 * The head of the queue is run by an AsyncTask that streams to disk and checkpoints finishSize to
 * Room. The loading flag, set by the task and read by the public methods, decides whether a
 * request starts at once or waits in state 5. Progress, state changes and results reach one
 * optional listener through the main-thread Handler.
 */
package com.android.fiioupdate.online.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.fiioupdate.Conts;
import com.android.fiioupdate.R;
import com.android.fiioupdate.online.room.bean.DownLoadInfo;
import com.android.fiioupdate.online.room.dao.DownLoadInfoDao;
import com.android.fiioupdate.online.room.db.UpdateDB;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.LinkedList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadService extends Service implements Handler.Callback {
    private  static final String TAG = "FiiOUpdate";
    /**
     * Set in onCreate, so onStartCommand and the binder methods all rely on onCreate having run
     * first.
     */
    private DownLoadInfoDao mInfoDao;
    private DownloadTask mTask;
    /**
     * Created in onCreate on the main thread. The background task posts listener calls and
     * MSG_PAUSE through it, so these run on the main thread.
     */
    private Handler mHandler;
    private static final boolean DEBUG = true;
    /**
     * Sent whenever a task stops as paused, including the timeout branch; handleMessage passes it
     * to nextDownload.
     */
    private static final int MSG_PAUSE = 0x04;
    private static final int BUFFER_SIZE = 8 * 1024;


    /**
     * Result codes returned by doInBackground and dispatched in onPostExecute.
     */
    private static final int TYPE_PAUSE = 1;
    private static final int TYPE_FAIL = 2;
    private static final int TYPE_COMPLETE = 3;
    /**
     * finishSize is saved to the record only after at least 102400 new bytes. With 8192-byte reads
     * that is about every 13th full read: 12 reads give 98304 bytes, 13 give 106496.
     */
    private static final int DB_UPDATE_SIZE = 100*1024;
    private boolean isPaused = false;
    /**
     * True from the start of a task until it pauses, fails or completes, and cleared at once by
     * pause().
     */
    private boolean loading = false;
    /**
     * The head is the record being or about to be downloaded. Later entries wait in state 5.
     */
    private LinkedList<DownLoadInfo> mDownLoadInfos ;
    /**
     * Only one listener is kept, and each call to it is posted to mHandler.
     */
    private OnDownloadProgressCallback mOnDownloadProgressCallback;

    public void setOnDownloadProgressCallback(OnDownloadProgressCallback mOnDownloadProgressCallback) {
        this.mOnDownloadProgressCallback = mOnDownloadProgressCallback;
    }


    /**
     * Handed to every binder client; clients call the public methods on the service instance it
     * returns.
     */
    private IBinder mBinder = new DownloadBinder();

       @Nullable
       @Override
       public IBinder onBind(Intent intent) {
           return mBinder;
       }

       public DownloadService() {
           mDownLoadInfos = new LinkedList<>();
       }

       @Override
       public int onStartCommand(Intent intent, int flags, int startId) {
           // A null intent keeps -1, which matches no case, so nothing is started.
           int command = -1;
           if (intent != null){
               // A missing COMMAND extra counts as a start request.
               command = intent.getIntExtra(SystemUpdateService.COMMAND, SystemUpdateService.COMMAND_START_DOWNLOAD);
           }
           Log.i(TAG, "DownLoadService onStartCommand : "+command);
           switch (command){
               case SystemUpdateService.COMMAND_START_DOWNLOAD:
                   if(DEBUG) Log.i(TAG,"COMMAND_START_DOWNLOAD !");
                   String newVersion = intent.getStringExtra("version");
                   String patchUrl = intent.getStringExtra("patchUrl");
                   if (DEBUG) Log.i(TAG, "COMMAND_START_DOWNLOAD >> version : "+newVersion+" patchUrl : "+patchUrl);
                   DownLoadInfo downLoadInfo =new DownLoadInfo();
                   File file = getExternalFilesDir("OTA");
                   // Every version is saved to the same path. A run for another version reuses any
                   // existing file, which the task cuts back to the resumed offset.
                   downLoadInfo.setSavapath(file.getAbsolutePath()+ File.separator+Conts.PACKAGENAME);
                   downLoadInfo.setDownloadUrl(patchUrl!=null?patchUrl:"https://updates.example/device-update.zip");
                   downLoadInfo.setVersionCode(newVersion);
                   // If a task is already loading, the record is queued in state 5 instead of
                   // starting.
                   startDownload(downLoadInfo);
                   break;
               case SystemUpdateService.COMMAND_RESUME_DOWNLOAD:
                   if(DEBUG) Log.i(TAG,"COMMAND_RESUME_DOWNLOAD !");
                   String resumeVersion = intent.getStringExtra("version");
                   // Finds the stored record by version. A null result is ignored by
                   // continueDownload.
                   DownLoadInfo resumeInfo = mInfoDao.checkExist(resumeVersion);
                   if(DEBUG) Log.i(TAG,"resume downloadInfo : "+ resumeInfo);
                   continueDownload(resumeInfo);
                   break;
           }
           return super.onStartCommand(intent, flags, startId);
       }

       @Override
       public void onCreate() {
           super.onCreate();
           Log.i(TAG, "create DonwloadService");
           mHandler = new Handler(this);
           // The DAO comes from the shared UpdateDB instance, which allows queries on the main
           // thread.
           mInfoDao = UpdateDB.getInstance(this).getDowLoadInfoDao();
       }

       @Override
       public void onDestroy() {
           // Only a running download clears the queue. cancel(true) also interrupts the worker
           // thread.
           if (loading) {
               if(mDownLoadInfos!=null)
               {
                    mDownLoadInfos.clear();
               }
               if (mTask!=null){
                   mTask.cancel(true);
                   mTask=null;
               }
           }
           super.onDestroy();
       }

       @Override
       public boolean handleMessage(@NonNull Message msg) {
           switch (msg.what) {
               case MSG_PAUSE:
                   nextDownload();
                   break;
           }
           return false;
       }

       /**
        * Works on the same DownLoadInfo object that sits in the queue, so its state changes are
        * visible to main-thread callers such as pause().
        */
       private class DownloadTask extends AsyncTask<Void, Void, Integer> {
           DownLoadInfo downLoadInfo;
            public DownloadTask(DownLoadInfo downLoadInfo){
                this.downLoadInfo =downLoadInfo;
            }
           @Override
           protected Integer doInBackground(Void... v) {
               // A row is inserted only when none exists for this version, so repeated runs of one
               // version keep a single row.
               if (mInfoDao.checkExist(downLoadInfo.getVersionCode())==null)
                   mInfoDao.insert(downLoadInfo);
               RandomAccessFile file = null;
               InputStream input = null;
               loading = true;
               try {
                   // Catches a cancel that arrived before any network work began.
                   if (isCancelled()) {
                       loading =false;
                       Log.i(TAG, "doInBackground: isCancelled()  -- > 1");
                       downLoadInfo.setDownloadState(4); // paused
                       mInfoDao.update(downLoadInfo);
                       mHandler.obtainMessage(MSG_PAUSE).sendToTarget();
                       return TYPE_PAUSE;
                   }
                   // A separate full GET is made only to read the length. A result of -1 means the
                   // server gave no length.
                   long totalSize = getContentLenght(downLoadInfo);
                   if (totalSize == -1) {
                       downLoadInfo.setDownloadState(7); // failed
                       mDownLoadInfos.remove(downLoadInfo);
                       // An unknown length deletes every stored record, not only this one.
                       mInfoDao.deleteAll();
                       return TYPE_FAIL;
                   }
                   // If the file is missing, createFile resets finishSize to 0, so the download
                   // restarts from byte 0.
                   createFile(totalSize,downLoadInfo);
                   File saveFile = new File(downLoadInfo.getSavapath());
                   long finishSize = downLoadInfo.getFinishSize();
                   OkHttpClient client = new OkHttpClient();
                   // Asks for the bytes from the saved offset onward, for example "bytes=3145728-"
                   // after 3 MiB.
                   Request request = new Request.Builder()
                           .addHeader("RANGE", "bytes=" + finishSize + "-")
                           .url(downLoadInfo.getDownloadUrl())
                           .build();
                   Response response = client.newCall(request).execute();
                   byte[] buf = new byte[BUFFER_SIZE];
                   int len;
                   if (response != null) {
                       // Any non-2xx status ends the run as failed without touching the file.
                       if ( !response.isSuccessful() ){
                           response.close();
                           downLoadInfo.setDownloadState(7); // failed
                           mInfoDao.update(downLoadInfo);
                           return TYPE_FAIL;
                       }
                       downLoadInfo.setDownloadState(6); // downloading
                       if (mOnDownloadProgressCallback != null&&mHandler!=null)
                           mHandler.post(new Runnable() {
                               @Override
                               public void run() {
                                   if (mOnDownloadProgressCallback != null) {
                                       mOnDownloadProgressCallback.onUpdateDownState(6);
                                   }
                               }
                           });
                       // A server that ignores the range sends the whole file, so it is written
                       // from the start, and the record says so before the file is cut.
                       if (response.code() != 206) {
                           finishSize = 0;
                           downLoadInfo.setFinishSize(0);
                       }
                       // The total is stored before writing, so a stopped download still knows its
                       // full length.
                       downLoadInfo.setTotalSize(totalSize);
                       mInfoDao.update(downLoadInfo);

                       // "rwd" writes each block's content to the storage device synchronously, so
                       // the file is never behind the saved finishSize.
                       file = new RandomAccessFile(saveFile, "rwd");
                       file.seek(finishSize);
                       // Drops what an earlier, longer package left beyond this point.
                       file.setLength(finishSize);
                       input = response.body().byteStream();
                       while ((len = input.read(buf)) != -1) {
                           // pause() cancels without interrupting, so this check, made once per
                           // read, is what stops the loop. The partial file stays for a later
                           // resume.
                           if (isCancelled()) {
                               loading = false;
                               Log.i(TAG, "doInBackground: isCancelled()  -- > 2");
                               downLoadInfo.setDownloadState(4); // paused
                               mHandler.post(new Runnable() {
                                   @Override
                                   public void run() {
                                       if (mOnDownloadProgressCallback != null) {
                                           mOnDownloadProgressCallback.onUpdateDownState(4);
                                       }
                                   }
                               });
                               // The saved finishSize is the last 100 KiB checkpoint. A resume
                               // fetches again from there and overwrites those bytes at the same
                               // offset.
                               mInfoDao.update(downLoadInfo);
                               mHandler.obtainMessage(MSG_PAUSE).sendToTarget();
                               return TYPE_PAUSE;
                           }
                           finishSize += len;
                           file.write(buf, 0, len);
                           // The gap is measured from the stored value, which moves only here, so
                           // each save happens after at least DB_UPDATE_SIZE more bytes.
                           if (finishSize - downLoadInfo.getFinishSize() >= DB_UPDATE_SIZE){
                               downLoadInfo.setFinishSize(finishSize);
                               mInfoDao.update(downLoadInfo);

                           }
                           if (mOnDownloadProgressCallback != null&& mHandler!=null) {
                               // For example, 5242880 of 10485760 bytes gives 0.5.
                               float progress = (float) finishSize / totalSize;
                               mHandler.post(new Runnable() {
                                   @Override
                                   public void run() {
                                       if (mOnDownloadProgressCallback != null) {
                                           mOnDownloadProgressCallback.onProgressUpdate(progress);
                                       }
                                   }
                               });
                           }
                       }
                       response.body().close();
                       downLoadInfo.setDownloadState(2); // complete
                       // The full length is recorded as finished, which the next checkpoint would
                       // otherwise have covered.
                       downLoadInfo.setFinishSize(totalSize);
                       mInfoDao.update(downLoadInfo);
                       return TYPE_COMPLETE;
                   }else {
                       downLoadInfo.setDownloadState(7); // failed
                       mInfoDao.update(downLoadInfo);
                       return TYPE_FAIL;
                   }
               } catch (IOException e) {
                   Log.e(TAG, "doInBackground: "+e.getMessage() );
                   e.printStackTrace();
                   String message = e.getMessage();
                   // Only these two exact messages count as a lost link. The download is kept as
                   // paused and the link_server toast is shown instead of a failure.
                   if (message!=null&&("timeout".equals(message)||"Software caused connection abort".equals(message)) ){
                       loading =false;
                       downLoadInfo.setDownloadState(4); // paused
                       mHandler.post(new Runnable() {
                           @Override
                           public void run() {
                               Toast.makeText(DownloadService.this,R.string.link_server ,Toast.LENGTH_SHORT).show();
                               if (mOnDownloadProgressCallback != null) {
                                   mOnDownloadProgressCallback.onUpdateDownState(4);
                               }
                           }
                       });
                       mInfoDao.update(downLoadInfo);
                       mHandler.obtainMessage(MSG_PAUSE).sendToTarget();
                       return TYPE_PAUSE;
                   }
                   // Any other I/O error drops the request from the queue and marks it failed.
                   // continueDownload restarts failed records.
                   mDownLoadInfos.remove(downLoadInfo);
                   downLoadInfo.setDownloadState(7); // failed
                   mInfoDao.update(downLoadInfo);
                   return TYPE_FAIL;
               }finally {
                   // Runs on every return path, including the early pause and fail returns, so the
                   // stream and file are always closed.
                   if (input != null) {
                       try {
                           input.close();
                       } catch (IOException e) {
                           e.printStackTrace();
                       }
                   }
                   if (file != null) {
                       try {
                           file.close();
                       } catch (IOException e) {
                           e.printStackTrace();
                       }
                   }
               }
           }

           @Override
           protected void onPostExecute(Integer status) {
               super.onPostExecute(status);
               switch (status) {
                   case TYPE_PAUSE:
                       Log.i(TAG, "onPostExecute: TYPE_PAUSE  -- > 1");
                       loading =false;
                       break;
                   case TYPE_FAIL:
                       Log.i(TAG, "onPostExecute: TYPE_FAIL  -- > 1");
                       loading =false;
                       // Posting delays the listener call until after this method returns.
                       mHandler.post(new Runnable() {
                           @Override
                           public void run() {
                               if (mOnDownloadProgressCallback != null) {
                                   mOnDownloadProgressCallback.onDownloadFailure();
                               }
                           }
                       });
                       break;
                   case TYPE_COMPLETE:
                       Log.i(TAG, "onPostExecute: TYPE_COMPLETE  -- > 1");
                       loading =false;
                       mHandler.post(new Runnable() {
                           @Override
                           public void run() {
                               if (mOnDownloadProgressCallback != null) {
                                   mOnDownloadProgressCallback.onDownloadComplete(downLoadInfo);
                               }
                           }
                       });
                       break;
                   default:
                       break;
               }
           }
       }

       /**
        * A missing file is created empty, and its record is reset to 0 so the range request starts
        * from the beginning.
        */
       private void createFile(long totalSize,DownLoadInfo downLoadInfo) throws IOException {
           if(DEBUG) Log.i(TAG,"createFile totalSize = "+totalSize);
           File dir = new File(DownloadService.this.getApplicationContext().getExternalFilesDir("OTA").getAbsolutePath());
           if (!dir.exists()) {
               dir.mkdir();
           }
           File file = new File(downLoadInfo.getSavapath());
           if (!file.exists()) {
               file.createNewFile();
               downLoadInfo.setFinishSize(0);
               mInfoDao.update(downLoadInfo);
           }
       }

       /**
        * contentLength() is -1 when the response has no length. An IOException here reaches
        * doInBackground's catch.
        */
       private long getContentLenght(DownLoadInfo downLoadInfo) throws IOException {
           OkHttpClient client = new OkHttpClient();
           Request request = new Request.Builder()
                   .url(downLoadInfo.getDownloadUrl())
                   .build();
           Response response = client.newCall(request).execute();
           long contentLen = response.body().contentLength();
           response.body().close();
           return contentLen;
       }

       public DownLoadInfo getCurrentDownLoadInfo() {
           // Throws IndexOutOfBoundsException when the queue is empty.
           return mDownLoadInfos.get(0);
       }

       public void startDownload(DownLoadInfo downLoadInfo) {
           if(downLoadInfo==null){
               return;
           }
           // Records in state 4 or 5 are ignored here. Paused records are resumed through
           // continueDownload.
           if ( downLoadInfo.getDownloadState() != 4 &&  downLoadInfo.getDownloadState() != 5) {
               if (loading){
                   downLoadInfo.setDownloadState(5); // waiting in queue
                   mInfoDao.update(downLoadInfo);
                   mDownLoadInfos.addLast(downLoadInfo);
               }else {
                   mDownLoadInfos.add(0,downLoadInfo);
                   startDownload();
               }
           }
       }

       /**
        * The old task is cancelled without interrupt and stops at its next read check.
        * AsyncTask.execute runs tasks one after another on a serial executor, so the new task
        * begins only after the old one returns.
        */
       private void startDownload() {
           if (mTask != null) {
               mTask.cancel(false);
               mTask = null;
           }
           DownLoadInfo downLoadInfo = mDownLoadInfos.peekFirst();
           if (downLoadInfo != null) {
               mTask = new DownloadTask(downLoadInfo);
               mTask.execute();
           }
       }

       public void pause(DownLoadInfo downLoadInfo) {
           // Stops whatever record the current task is running. Clearing loading at once lets the
           // next request start immediately and queue behind the old task.
           if ( downLoadInfo.getDownloadState() == 6) {
               if(mTask!=null){
                   mTask.cancel(false);
                   mTask =null;
                   loading =false;
               }
           } else if ( downLoadInfo.getDownloadState() == 5) {
               downLoadInfo.setDownloadState(4); // paused
               mInfoDao.update(downLoadInfo);
               mDownLoadInfos.remove(downLoadInfo);
           }
       }

       public void continueDownload(DownLoadInfo info) {
           Log.i(TAG, "continueDownload info : "+info+" | loading : "+loading);
           if(info==null){
               return;
           }
           // A paused record goes to the head and starts when idle. Otherwise it waits in state 5,
           // added only once because contains uses DownLoadInfo's equals.
           if (info.getDownloadState() == 4) {
               if (!loading){
                   mDownLoadInfos.add(0,info);
                   startDownload();
               }else {
                   info.setDownloadState(5); // waiting in queue
                   mInfoDao.update(info);
                   if (!mDownLoadInfos.contains(info))
                       mDownLoadInfos.addLast(info);
               }
           }else if (info.getDownloadState()== 7){
               Log.e(TAG, " download failure ,restart !" );
               startDownload(info);
           }
           // A record still marked 6 while nothing is loading is started again through
           // startDownload.
           if (info.getDownloadState() == 6&&!loading){
                   startDownload(info);
           }
       }

       private void nextDownload() {
       }

       /**
        * Gives bound clients the service instance so they can set the listener and call
        * startDownload, pause and continueDownload directly.
        */
       public class DownloadBinder extends Binder {
           public DownloadService getMyService() {
               return DownloadService.this;
           }
       }

       /**
        * Every method is called on the main thread through mHandler. onUpdateDownState receives
        * state 6 when data starts and 4 when paused.
        */
       public interface OnDownloadProgressCallback {
           void onProgressUpdate(float progress);
           void onDownloadComplete(DownLoadInfo downLoadInfo);
           void onDownloadFailure();
           void onUpdateDownState(int state);
       }

}
