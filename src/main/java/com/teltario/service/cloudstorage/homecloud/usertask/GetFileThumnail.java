/*
 * Fetches thumbnails for one or more files by running one worker per file on a shared thread pool.
 * Each worker first queries the file's metadata and reads the status and mime type from the XML
 * reply. It then builds a web relay URL, either a resized photo for images or a snapshot for
 * videos, and decodes the downloaded stream into a Bitmap. Workers report through
 * sendCallbackMessage or sendMsgCheckCancel; both increment mTaskCounter and notify
 * mTaskFinishObject. doInBackground waits on that monitor until every file has reported, the task
 * is cancelled, or an I/O-type code has been recorded in mErrCode.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcConstants;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;
import com.teltario.service.cloudstorage.homecloud.request.getAwsFileInfo;
import com.teltario.service.cloudstorage.homecloud.request.getAwsThumnail;
import net.obmevia.utility.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.ApiCookies;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds per-run state that the pool workers and the waiting doInBackground thread share, so each
 * field is atomic or guarded by a monitor.
 */
public class GetFileThumnail extends UserConnectionTask {

    private final static boolean DBG = HcConstants.DBG;

    /**
     * Static, so at most five thumbnail workers run at once across every instance of this task,
     * and extra files queue behind them.
     */
    private final static ExecutorService sExecutorService = Executors.newFixedThreadPool(5);

    /**
     * Holds the first I/O-type code a worker records (set only by compareAndSet from 0) and is
     * returned when the run ends; setup failures also store their code here before returning
     * early.
     */
    private AtomicInteger mErrCode = new AtomicInteger(0);
    /**
     * Counts worker reports of either kind; the wait loop compares it with the number of files
     * submitted.
     */
    private AtomicInteger mTaskCounter = new AtomicInteger(0);
    /**
     * Lets sendMsgCheckCancel send the cancel message only once, however many workers notice the
     * cancellation.
     */
    private AtomicBoolean mIsFirstCanceled = new AtomicBoolean(true);
    /**
     * Same once-only guard for I/O-type error messages, so many failing files produce a single
     * such message.
     */
    private AtomicBoolean mIsFirstIOException = new AtomicBoolean(true);

    /**
     * Monitor that the reporting methods notify after each counter increment and doInBackground
     * waits on.
     */
    private Object mTaskFinishObject = new Object();

    public GetFileThumnail(UserContext aContext, MsgObj msg,
            Messenger msgr, HcConnection hcConnection) {
        super(aContext, msg, msgr, hcConnection);
    }

    @Override
    int getResponseType() {
        return 107;
    }

    @Override
    protected Integer doInBackground(Object... params) {
        if (DBG)
            Log.d("GetFileThumnail.java", "run " + getClass().getName());
        // Resets the shared state before any worker is submitted, so the counter, the recorded
        // code and the once-only flags start fresh for this run.
        mErrCode.set(0);
        mTaskCounter.set(0);
        mIsFirstCanceled.set(true);
        mIsFirstIOException.set(true);

        ApiConfig finalApiCfg;

        final String size;
        MsgObj.FileObj[] files;

        try {
            finalApiCfg = getHcConnection().getApiConfig(false);
            // With no config the task ends before any worker is submitted; 6005 is both sent and
            // returned.
            if(finalApiCfg == null) {
              sendMsgCheckCancel(6005);
              return 6005;
            }
            
            String argument = getMsgObj().getArgument();
            // With no argument the size defaults to "1"; it is later parsed with Integer.parseInt
            // and is used only for image thumbnails.
            size = argument == null ? "1" : argument;
            // A single path object takes precedence over the file array.
            MsgObj.FileObj file = getMsgObj().getFileObjPath();
            if (file != null) {
                files = new MsgObj.FileObj[] { file };
            } else {
                files = getMsgObj().getFileObjFiles();
            }

            // No files means no workers, so code 5 is reported directly and the task returns.
            if (files == null || files.length == 0) {
                mErrCode.set(5);
                sendMsgCheckCancel(mErrCode.get());
                return mErrCode.get();
            }
        } catch (HcOperationException e1) {
            // An HcOperationException with code 206 becomes 6005, and any other code becomes 5; a
            // NullPointerException from any of the getters above is also reported as 5.
            if (e1.getErrCode() == 206) {
                mErrCode.set(6005);
            } else {
                mErrCode.set(5);
            }
            sendMsgCheckCancel(mErrCode.get());
            return mErrCode.get();
        } catch (NullPointerException e) {
            mErrCode.set(5);
            sendMsgCheckCancel(mErrCode.get());
            return mErrCode.get();
        }

        if (DBG)
            Log.d("GetFileThumnail.java", "files.length=" + files.length + " finalSize= " + size);

        // Captured by the anonymous Runnable, which needs an effectively final reference.
        final MsgObj.FileObj[] finalFiles = files;
        // Submission stops once the task is cancelled; unsubmitted files never report, so the wait
        // loop ends through isCancelled rather than the counter.
        for (int i = 0; i < files.length && !isCancelled(); i++) {
            final int index = i;
            sExecutorService.submit(new Runnable() {

                @Override
                public void run() {

                    InputStream is = null;
                    String entryId;
                    String mimeType = null;
                    int errCode;
                    entryId = finalFiles[index].getFileId();

                    try {
                        // http get metadata
                        if (DBG)
                            Log.d("GetFileThumnail.java", "doInBackground ganxin getFileId index " + index + " start subTask entryId:" + entryId);

                        // Checked before any network work, so queued workers exit fast after a
                        // cancel or after another worker recorded an I/O-type code;
                        // sendMsgCheckCancel suppresses the repeated messages but still counts the
                        // report.
                        if (isCancelled()) {
                            if (DBG)
                                Log.d("GetFileThumnail.java", "index " + index + " isCancelled ");
                            sendMsgCheckCancel(6004);
                            return;
                        } else if (isIoException(mErrCode.get())) {
                            if (DBG)
                                Log.d("GetFileThumnail.java", "index " + index + " isIoException ");
                            sendMsgCheckCancel(mErrCode.get());
                            return;
                        }
                        getAwsFileInfo request = new getAwsFileInfo(getUserContext(), finalApiCfg.infoRelay, finalApiCfg.token, "0", entryId);
                        HttpResponse response = request.execute();
                        StatusLine sline = response.getStatusLine();

                        // A non-200 reply is reported as 999 without parsing the body.
                        if (sline.getStatusCode() != 200) {
                            if (DBG)
                                Log.d("GetFileThumnail.java", "index " + index + "getStatusCode is not 200");
                            sendMsgCheckCancel(999);
                            return;
                        }
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder builder = factory.newDocumentBuilder();

                        Document doc = builder.parse(response.getEntity().getContent());
                        Element root = doc.getDocumentElement();
                        if (DBG)
                            Log.d("GetFileThumnail.java", "index " + index + " doc: " + root.getTextContent());

                        NodeList statuses = root.getElementsByTagName("status");
                        // Success requires exactly one status element whose text is "0"; folders
                        // (isfolder other than "0") leave mimeType null, which is reported as 999
                        // further down.
                        if ((statuses.getLength() == 1)
                                && (statuses.item(0).getTextContent()
                                        .equals("0"))) {
                            String isFolder = root
                                    .getElementsByTagName("isfolder").item(0)
                                    .getTextContent();
                            if (isFolder.equals("0")) {
                                mimeType = root
                                        .getElementsByTagName("mimetype").item(0)
                                        .getTextContent();
                            }
                            // The display name is decoded from Base64 only for the debug log.
                            if (DBG) {
                                // http get metadata success
                                String display = root.getElementsByTagName(
                                        "display").item(0).getTextContent();
                                String name = new String(
                                        Base64.decodeFast(display), "UTF8");
                                Log.d("GetFileThumnail.java", "index " + index + " GetFileThumnail : name = " + name
                                        + " isfolder = " + isFolder
                                        + " mimeType = " + mimeType);
                            }
                        } else {
                            if (statuses.getLength() == 1) {
                                // A non-numeric status makes Integer.valueOf throw, which the
                                // outer catch reports as 999.
                                Integer errorCode = Integer.valueOf(statuses.item(0).getTextContent());
                                errCode = HcAwsErrorCoverter
                                        .converter(errorCode);
                                if (DBG)
                                    Log.d("GetFileThumnail.java", "index " + index + " statuses.getLength() == 1, errCode=" + errCode);
                            } else {
                                errCode = 999;
                                if (DBG)
                                    Log.d("GetFileThumnail.java", "index " + index + " statuses.getLength() != 1, errCode=" + errCode);
                            }
                            // Only converted codes that count as I/O-type are stored, and the
                            // first such code wins, which stops later workers and the wait loop.
                            if (isIoException(errCode)) {
                                mErrCode.compareAndSet(0, errCode);
                            }
                            sendMsgCheckCancel(errCode);
                            return;
                        }
                    } catch (Exception e) {
                        // httpOperationError
                        errCode = 999;
                        if (DBG)
                            Log.d("GetFileThumnail.java", "index " + index + " HttpOperation error, " + e.toString());
                        sendMsgCheckCancel(errCode);
                        return;
                    }

                    // Checked again after the metadata request, because cancellation or another
                    // worker's I/O failure may have happened during it.
                    if (isCancelled()) {
                        if (DBG)
                            Log.d("GetFileThumnail.java", "index " + index + " isCancelled ");
                        sendMsgCheckCancel(6004);
                        return;
                    } else if (isIoException(mErrCode.get())) {
                        if (DBG)
                            Log.d("GetFileThumnail.java", "index " + index + " isIoException ");
                        sendMsgCheckCancel(mErrCode.get());
                        return;
                    }
                    String url = null;
                    try {
                        // Extracting Image/Video Thumbnail
                        if (mimeType != null) {
                            // indexOf(...) == 0 is a prefix test: "image/jpeg" matches, while a
                            // type that only contains "image" later in the string falls through to
                            // the 999 branch.
                            if (mimeType.indexOf("image") == 0) { // image
                                // For example, entryId "abc" with size "1" gives
                                // "pfd=abc,st=1,pv=1", which is Base64-encoded into the path,
                                // followed by ".jpg?dis=" plus the session id and "&ecd=1".
                                StringBuffer sb = new StringBuffer();
                                sb.append("pfd=").append(entryId)
                                        .append(",st=").append(Integer.parseInt(size))
                                        .append(",pv=1");

                                url = "https://"
                                        + finalApiCfg.webRelay
                                        + "/webrelay/getresizedphoto/"
                                        + finalApiCfg.token
                                        + "/"
                                        + Base64.encodeToBase64String(sb.toString(), "UTF-8")
                                        + ".jpg?dis=" + ApiCookies.sid + "&ecd=1";

                            } else if (mimeType.indexOf("video") == 0) { // video
                                // The video snapshot parameters carry only the id, so the
                                // requested size has no effect for videos.
                                StringBuffer sb = new StringBuffer();
                                sb.append("fi=").append(entryId).append(",pv=1");

                                url = "https://"
                                        + finalApiCfg.webRelay
                                        + "/webrelay/getvideosnapshot/"
                                        + finalApiCfg.token
                                        + "/"
                                        + Base64.encodeToBase64String(sb.toString(), "UTF-8")
                                        + ".jpg?dis=" + ApiCookies.sid + "&ecd=1";

                            } else {
                                errCode = 999;
                                if (DBG)
                                    Log.d("GetFileThumnail.java", "index " + index + " mimeType is invaild");
                                sendMsgCheckCancel(errCode);
                                return;
                            }
                            if (DBG)
                                Log.d("GetFileThumnail.java", "index " + index + " url=" + url);
                        } else {
                            errCode = 999;
                            if (DBG)
                                Log.d("GetFileThumnail.java", "index " + index + " mimeType is null");
                            sendMsgCheckCancel(errCode);
                            return;
                        }
                    } catch (UnsupportedEncodingException e) {
                        errCode = 6002;
                        if (DBG)
                            Log.d("GetFileThumnail.java", "index " + index + " UnsupportedEncodingException");
                        sendMsgCheckCancel(errCode);
                        return;
                    }

                    try {
                        // Downloads the thumbnail and decodes it; BitmapFactory.decodeStream
                        // returns null for undecodable data, and that null is still attached and
                        // sent as a success.
                        getAwsThumnail getAwsThumnailRequest = new getAwsThumnail(getUserContext(), url);
                        HttpResponse thResponse = getAwsThumnailRequest.execute();

                        is = thResponse.getEntity().getContent();

                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        if (DBG)
                            Log.d("GetFileThumnail.java", "index " + index + " bmp=" + bmp);
                        // The thumbnail is set on the object returned by clone, not on the element
                        // of the input array.
                        MsgObj.FileObj fileObj = MsgObj.FileObj.clone(finalFiles[index]);
                        fileObj.setThumbnail(bmp);

                        // Holds the same lock as every other report, so no other worker can
                        // replace the MsgObj path between setting it and sending the callback.
                        synchronized (GetFileThumnail.this) {
                            getMsgObj().setFileObjPath(fileObj);
                            sendCallbackMessage(1);
                        }

                    } catch (IllegalStateException e) {
                        errCode = 999;
                        if (DBG)
                            Log.d("GetFileThumnail.java", "index " + index + " IllegalStateException " + e.toString());
                        sendMsgCheckCancel(errCode);
                    } catch (IOException e) {
                        if (DBG)
                            Log.d("GetFileThumnail.java", "index " + index + " IOException " + e.toString());
                        // An IOException is recorded as 206 so the other workers and the wait loop
                        // stop early.
                        mErrCode.compareAndSet(0, 206);
                        errCode = 206;
                        sendMsgCheckCancel(errCode);
                    } catch (HcOperationException e) {
                        if (DBG)
                            Log.d("GetFileThumnail.java", "index " + index + " HttpOperation error, " + e.toString());
                        // Code 206 from the thumbnail request is remapped to 6005 and recorded;
                        // other codes are sent as they are, without stopping other workers.
                        if (e.getErrCode() == 206) {
                            errCode = 6005;
                            mErrCode.compareAndSet(0, 6005);
                        } else {
                            errCode = e.getErrCode();
                        }
                        sendMsgCheckCancel(errCode);
                    } catch (Exception e) {
                        errCode = 999;
                        if (DBG)
                            Log.d("GetFileThumnail.java", "index " + index + " Exception, " + e.toString());
                        sendMsgCheckCancel(errCode);
                    } finally {
                        // Closes the response stream on every path; a failure while closing is
                        // ignored.
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            });
        }

        // The condition is rechecked inside the monitor because reporters increment the counter
        // before taking mTaskFinishObject, so a report that lands just before the wait is seen and
        // no notify is lost; an interrupt ends the wait early.
        while (!isCancelled() && files.length != mTaskCounter.get()
                && !isIoException(mErrCode.get())) {
            synchronized (mTaskFinishObject) {
                try {
                    if (DBG)
                        Log.d("GetFileThumnail.java", "mTaskFinishObject.wait()...");
                    if (!isCancelled() && files.length != mTaskCounter.get()
                            && !isIoException(mErrCode.get()))
                        mTaskFinishObject.wait();
                } catch (InterruptedException e) {
                    Log.e("GetFileThumnail.java", e.toString());
                    break;
                }
            }
        }
        if (DBG) {
            Log.d("GetFileThumnail.java", "finish errCode = " + mErrCode.get() + " isCancelled()=" + isCancelled());
            Log.d("GetFileThumnail.java", "finish taskCounter = " + mTaskCounter.get() + " files.length=" + files.length);
        }
        // Cancellation always yields 6004; otherwise the result is the recorded I/O-type code, or
        // 0 when workers failed only with other codes such as 999.
        return isCancelled() ? 6004 : mErrCode.get();
    }

    /**
     * Sends a success report and counts it. It takes the task lock and then mTaskFinishObject, the
     * same order sendMsgCheckCancel uses, and re-entering the task lock from the worker's
     * synchronized block is allowed because Java monitors are reentrant.
     */
    @Override
    protected void sendCallbackMessage(int errCode) {
        if (DBG)
            Log.d("GetFileThumnail.java", "sendCallbackMessage...");
        synchronized (this) {
            super.sendCallbackMessage(errCode);
            mTaskCounter.incrementAndGet();
            synchronized (mTaskFinishObject) {
                mTaskFinishObject.notify();
            }
        }
    }

    /**
     * Sends an error report and always counts it. Once the task is cancelled, only the first call
     * sends 6004 and the code passed in is dropped. I/O-type codes are sent only once per run, and
     * other codes are sent every time. For example, with three files where two fail with 206, one
     * error message goes out but the counter reaches 2.
     */
    private void sendMsgCheckCancel(int errCode) {
        synchronized (this) {
            if (DBG)
                Log.d("GetFileThumnail.java", "---sendMsgCheckCancel start, errCode=" + errCode + " isCancelled()=" + isCancelled());
            if (isCancelled()) {
                if (mIsFirstCanceled.compareAndSet(true, false)) {
                    if (DBG)
                        Log.w("GetFileThumnail.java", "sendMsgCheckCancel send cancel");
                    sendErrorMessage(6004);
                }
            } else if (isIoException(errCode)) {
                if (mIsFirstIOException.compareAndSet(true, false)) {
                    if (DBG)
                        Log.w("GetFileThumnail.java", "sendMsgCheckCancel send isIoException");
                    sendErrorMessage(errCode);
                }
            } else {
                if (DBG)
                    Log.d("GetFileThumnail.java", "sendMsgCheckCancel send errCode");
                sendErrorMessage(errCode);
            }
            mTaskCounter.incrementAndGet();
            synchronized (mTaskFinishObject) {
                mTaskFinishObject.notify();
            }
            if (DBG)
                Log.d("GetFileThumnail.java", "---sendMsgCheckCancel end ");
        }
    }

    /**
     * Codes 206 and 6005 are the ones that are recorded in mErrCode, sent only once, and that end
     * the wait early.
     */
    private boolean isIoException(int errCode) {
        return errCode == 206 || errCode == 6005;
    }
}
