/*
 * Discovers a home box on the local network over UDP and then obtains an API token from it.
 * connect() binds a socket, starts a background task that broadcasts a discovery packet built by
 * udpClientHeader, and blocks on receive until a reply with error code 0 arrives. It then records
 * the sender IP and reply text and marks the connection connected. getApiConfig() works only in
 * that connected state: it requests a token from the recorded IP on port 50443, caches the result
 * and hands out copies until the cache comes within an hour of expiring.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.request.ObtainToken;
import com.teltario.service.cloudstorage.homecloud.request.ObtainTokenResult;
import com.teltario.service.cloudstorage.homecloud.usertask.SendLogHelper;
import com.google.api.client.util.DateTime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obmevia.aws.api.ApiConfig;

public class LanAccessConnection {
    private static final boolean DBG = HcConstants.DBG;
    private static final String TAG = "LanAccessConnection";
    private UserContext mUserContext;
    private String mRemoteDeviceId;
    /**
     * Connection state: 0 pending, 1 connecting, 2 connected, 3 cancelled. It is read by the is*
     * methods and written through setState, which never moves it out of 3.
     */
    private AtomicInteger mState;
    private AsyncTask<Void, Void, Boolean> mWorkTask;
    /**
     * Raw text of the accepted discovery reply; volatile so other threads see what connect()
     * stored.
     */
    private volatile String mUdpInfo;
    /**
     * Sender address of the accepted reply with the slash removed; getApiConfig appends ":50443"
     * to it.
     */
    private volatile String mHomeBoxIP;
    /**
     * Cached token config; it is never returned itself, callers get field-by-field copies.
     */
    private ApiConfig mApiConfig;
    /**
     * Single-thread executor, so broadcast tasks run one after another, apart from other
     * AsyncTasks.
     */
    private ExecutorService mSendingTaskExecutor;
    /**
     * Non-null while a broadcast run is pending or active; cleared so startSendingUdp can launch a
     * new one.
     */
    private AsyncTask<Void, Void, Void> mSendingTask;

    public LanAccessConnection(UserContext context, String deviceId) {
        mUserContext = context;
        mRemoteDeviceId = deviceId;
        mState = new AtomicInteger(0);
        mWorkTask = null;
        mUdpInfo = null;
        mHomeBoxIP = null;
        mApiConfig = null;
        mSendingTaskExecutor = Executors.newSingleThreadExecutor();
        mSendingTask = null;
    }

    /**
     * Starts over in pending state with a fresh counter, which is the only way out of the
     * cancelled state; the sending executor is kept.
     */
    public void resetParam() {
        mState = new AtomicInteger(0);
        mWorkTask = null;
        mUdpInfo = null;
        mHomeBoxIP = null;
        mApiConfig = null;
        mSendingTask = null;
    }

    public boolean isConnected() {
        return mState.get() == 2;
    }

    public boolean isConnecting() {
        return mState.get() == 1;
    }

    public boolean isPending() {
        return mState.get() == 0;
    }

    public boolean isCancelled() {
        return mState.get() == 3;
    }

    /**
     * Once the state is 3, later calls leave it unchanged and also cancel and drop any stored work
     * task. For example, cancel() during connect() stores 3, so connect()'s later setState(2) or
     * setState(0) has no effect.
     */
    private void setState(int state) {
        if (!isCancelled())
            mState.set(state);
        if (isCancelled() && mWorkTask != null) {
            mWorkTask.cancel(true);
            mWorkTask = null;
        }
    }

    /**
     * After cancel() the reply text and IP are cleared instead of stored, so a late reply leaves
     * both null.
     */
    private void setUdpInfo(String udpInfo) {
        if (!isCancelled()) {
            mUdpInfo = udpInfo;
        } else {
            mUdpInfo = null;
        }
    }

    private void setHomeBoxIP(String ip) {
        if (!isCancelled()) {
            mHomeBoxIP = ip;
        } else {
            mHomeBoxIP = null;
        }
    }

    public void cancel() {
        setState(3);
    }

    /**
     * DateTime parses the RFC 3339 string; the config counts as expired when 3,600,000 ms (one
     * hour) or less remain. A date already past gives a negative difference and so true.
     */
    private boolean isApiConfigExpire(String expiredDate) {
        DateTime dateTime = new DateTime(expiredDate);
        if (dateTime.getValue() - System.currentTimeMillis()
                > 3600000L) {
            Log.d(TAG, "isApiConfigExpire false");
            return false;
        }
        Log.d(TAG, "isApiConfigExpire true");
        return true;
    }

    /**
     * Synchronized so concurrent callers share one cached token and one refresh. Returns null when
     * not connected, when the device lookup fails or when the token request fails; otherwise
     * returns a new object, so reassigning its fields leaves the cache unchanged.
     */
    public synchronized ApiConfig  getApiConfig(boolean bForceRefresh)
            throws HcOperationException {
        if (DBG) Log.d(TAG, "getApiConfig() isConnected()=" + isConnected());

        if (!isConnected())
            return null;

        // A cache hit needs no forced refresh, a cached value and more than one hour left before
        // expiry.
        if (!bForceRefresh && mApiConfig != null && !isApiConfigExpire(mApiConfig.expireDate)) {
            ApiConfig rApiConfig = new ApiConfig();
            rApiConfig.token            = mApiConfig.token;
            rApiConfig.webRelay         = mApiConfig.webRelay;
            rApiConfig.infoRelay        = mApiConfig.infoRelay;
            rApiConfig.searchServer     = mApiConfig.searchServer;
            rApiConfig.packageDisplay   = mApiConfig.packageDisplay;
            rApiConfig.capacity         = mApiConfig.capacity;
            rApiConfig.expireDate       = mApiConfig.expireDate;
            rApiConfig.teamFolderId     = mApiConfig.teamFolderId;
            rApiConfig.diskFreeSpace    = mApiConfig.diskFreeSpace;
            rApiConfig.teamAdmin        = mApiConfig.teamAdmin;


            return rApiConfig;
        } else {
            // Clearing the cache first means a failed refresh leaves no stale config behind.
            mApiConfig = null;
            //get token from homebox
            HcDevice hcDevice = mUserContext.getDeviceMananger().getHcDevice(mRemoteDeviceId, true);
            if (hcDevice == null)
                return null;

            ObtainToken oToken = new ObtainToken(mUserContext, mUserContext.getUserId(),
                    hcDevice.getID(),
                    mHomeBoxIP + ":50443",
                    hcDevice.getAccessCode());

            // Timing and both log events happen only for non-forced requests; a forced refresh
            // sends no logs.
            long bTime = 0;
            String bTimeStr = "";
            if (!bForceRefresh) {
                bTime = System.currentTimeMillis();
                bTimeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            }
            ObtainTokenResult otResult = oToken.execute(bForceRefresh);
            if (otResult.isResultSuccess()) {
                if (!bForceRefresh) {
                    long fTime = System.currentTimeMillis();
                    SendLogHelper.getSendLogHelperInstance().sendLog(
                            "obtaintoken",
                            hcDevice.getID(),
                            otResult.getResultCode(), "",
                            bTimeStr, fTime - bTime, "", "");
                    SendLogHelper.getSendLogHelperInstance().sendLog(
                            "loginfinish",
                            hcDevice.getID(),
                            0, "", bTimeStr, fTime - bTime, "", "");
                }

                // Stored before copying so later non-forced calls can be served from the cache.
                mApiConfig = otResult.getApiConfig("50443");

                ApiConfig rApiConfig = new ApiConfig();
                rApiConfig.token            = mApiConfig.token;
                rApiConfig.webRelay         = mApiConfig.webRelay;
                rApiConfig.infoRelay        = mApiConfig.infoRelay;
                rApiConfig.searchServer     = mApiConfig.searchServer;
                rApiConfig.packageDisplay   = mApiConfig.packageDisplay;
                rApiConfig.capacity         = mApiConfig.capacity;
                rApiConfig.expireDate       = mApiConfig.expireDate;
                rApiConfig.teamFolderId     = mApiConfig.teamFolderId;
                rApiConfig.diskFreeSpace    = mApiConfig.diskFreeSpace;
                rApiConfig.teamAdmin        = mApiConfig.teamAdmin;

                return rApiConfig;

            } else {
                // "obtaintoken" carries the request's own result code, while "loginfinish" carries
                // 0 on success and 9 on failure.
                if (!bForceRefresh) {
                    long fTime = System.currentTimeMillis();
                    SendLogHelper.getSendLogHelperInstance().sendLog(
                            "obtaintoken",
                            hcDevice.getID(),
                            otResult.getResultCode(), "",
                            bTimeStr, fTime - bTime, "", "");
                    SendLogHelper.getSendLogHelperInstance().sendLog(
                            "loginfinish",
                            hcDevice.getID(),
                            9, "",
                            bTimeStr, fTime - bTime, "", "");
                }
            }
        }

        // Reached only after a failed token request.
        return null;
    }

    public void startSendingUdp(final DatagramSocket socket, final String areaUuid) {
        if (mSendingTask == null) {
            mSendingTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    for (int i = 0; i < 3
                            && !isCancelled(); i++) {
                        try {
                            InetAddress broadcastAddr = InetAddress.getByName("255.255.255.255");
                            byte[] data = udpClientHeader(areaUuid);
                            DatagramPacket datagrampacket = new DatagramPacket(data,
                                    data.length, broadcastAddr, 8585);
                            socket.send(datagrampacket);
                            Thread.sleep(500L);
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                            break;
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // onPostExecute does not run for a cancelled task, so stopSendingUpd clears
                    // the field itself.
                    mSendingTask = null;
                    super.onPostExecute(result);
                }
            };

            mSendingTask.executeOnExecutor(mSendingTaskExecutor);
        }
    }

    public void stopSendingUpd() {
        if (mSendingTask != null) {
            mSendingTask.cancel(true);
            mSendingTask = null;
        }
    }

    /**
     * Returns false at once if cancelled or already connecting. Returns true once a valid reply is
     * accepted, and false after a receive timeout. A missing device raises HcOperationException 5
     * and other I/O errors raise 206, both after resetting the state to pending.
     */
    public boolean connect() throws HcOperationException {
        if (DBG) Log.d(TAG, "start connect()");
        if (isCancelled() || isConnecting())
            return false;

        setState(1);

        DatagramSocket socket = null;
        setHomeBoxIP(null);
        setUdpInfo(null);
        HcDevice hcDevice = mUserContext.getDeviceMananger().getHcDevice(mRemoteDeviceId, true);
        if (hcDevice == null) {
            setState(0);
            throw new HcOperationException(5,
                    "device is missing");
        }

        try {
            // The first free port from 9000 upward; replies arrive on this same socket because the
            // broadcasts are sent from it.
            socket = createUdpSocket(9000);
            startSendingUdp(socket, hcDevice.getAreaUuid());

            byte[] buffer  = new byte[1024];
            DatagramPacket recePacket = new DatagramPacket(buffer, buffer.length);

            // keeps receiving until a valid reply arrives or the socket times out
            boolean connected = false;
            while (!connected) {
                // Each receive waits at most 2 s. Rejected replies loop back here, so after
                // cancel() the loop only ends through a timeout or an error.
                socket.receive(recePacket);
                String strData = new String(recePacket.getData(), 0, recePacket.getLength());
                String senderIP = recePacket.getAddress().toString().replaceAll("/", "").trim();
                int errorcode = getErrorCode(strData);
                String errorMsg = getErrorMessage(strData);
                if (DBG) {
                    Log.d(TAG, " connect(), udpInfo = " + strData);
                    Log.d(TAG, " connect(), errorcode = " + errorcode);
                    Log.d(TAG, " connect(), errorMsg = " + errorMsg);
                    Log.d(TAG, " connect(), homeBoxIP = " + senderIP);
                }
                // A reply without an "Error Code:" field parses as 0 and is accepted.
                if (!isCancelled() && errorcode == 0 && senderIP != null && senderIP.length() > 0) {
                    connected = true;
                    setHomeBoxIP(senderIP);
                    setUdpInfo(strData);
                    setState(2);
                }
            }

            return true;
        } catch (SocketTimeoutException res) {
            Log.d(TAG, "socket receive time out");
            Log.e(TAG, res.toString());
            setState(0);
        } catch (IOException ies) {
            Log.e(TAG, ies.toString());
            setState(0);
            throw new HcOperationException(206,
                    ies.toString());
        } finally {
            // Runs on every exit, including the successful return, so the broadcast task is
            // stopped and the socket is closed.
            stopSendingUpd();
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }

        return false;
    }

    /**
     * Returns everything after the first "message:" up to the end, including line breaks; "Error
     * Code:3 message:busy" gives "busy". Empty when absent.
     */
    private String getErrorMessage(String updInfo) {
        Log.d(TAG, "getErrorMessage() updInfo=" + updInfo);
        if (updInfo == null || updInfo.length() == 0) {
            return "";
        }
        String rMessage = "";
        Pattern pattern = Pattern.compile("(?<=message:)[\\s\\S]+");
        Matcher matcher = pattern.matcher(updInfo);
        if (matcher.find()) {
            rMessage = (matcher.group()).toString();
        }
        Log.d(TAG, "getErrorMessage() errorMessage=" + rMessage);
        return rMessage;
    }

    /**
     * Reads the digits that directly follow "Error Code:", so "Error Code:12 message:x" gives 12.
     * Empty input, no match or a number too large for int all give 0.
     */
    private int getErrorCode(String updInfo) {
        Log.d(TAG, "getErrorCode() updInfo=" + updInfo);
        if (updInfo == null || updInfo.length() == 0) {
            return 0;
        }
        int rCode = 0;
        Pattern pattern = Pattern.compile("(?<=Error Code:)\\d+");
        Matcher matcher = pattern.matcher(updInfo);
        if (matcher.find()) {
            try {
                rCode = Integer.valueOf((matcher.group()).toString()).intValue();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

        Log.d(TAG, "getErrorCode() errorCode=" + rCode);
        return rCode;
    }

    /**
     * The fixed header is 9 signature bytes, 1 size byte, seven 2-byte little-endian fields and 8
     * zero bytes: 9+1+14+8 = 32. That is why the command starts at 32, "GetHost" at 39 (32+7) and
     * the area UUID at 46 (39+7), matching the offset fields.
     */
    private byte[] udpClientHeader(String areaGuid) throws IOException {
        Log.d(TAG, "udpClientHeader areaGuid=" + areaGuid);
        byte[] signature = "ASUSCloud".getBytes();
        byte[] size = new byte[1];
        size[0] = 19;
        byte[] reserved1 = parseIntTo2Bytes(0);
        byte[] command_offset = parseIntTo2Bytes(32);
        byte[] username_size = parseIntTo2Bytes(7);
        byte[] data_offset = parseIntTo2Bytes(39);
        byte[] data_size = parseIntTo2Bytes(7);
        byte[] command_offset2 = parseIntTo2Bytes(46);
        String commandString = "HomeBox";
        byte[] command = commandString.getBytes();
        String commandStringData = "GetHost";
        byte[] commandData = commandStringData.getBytes();
        // Counts characters of the UUID string; a 36-character UUID gives the bytes 0x24, 0x00.
        byte[] dataSize = parseIntTo2Bytes(areaGuid.length());
        byte[] reserved2 = parseIntToBytes(8, 0);
        byte[] areaguid = areaGuid.getBytes();

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try {
            outStream.write(signature);     //0
            outStream.write(size);          //9
            outStream.write(reserved1);     //10
            outStream.write(command_offset);//12
            outStream.write(username_size); //14
            outStream.write(data_offset);   //16
            outStream.write(data_size);     //18
            outStream.write(command_offset2); //20
            outStream.write(dataSize); //22
            outStream.write(reserved2); //24
            outStream.write(command); // 32
            outStream.write(commandData); // 39
            outStream.write(areaguid);
        } catch (IOException e) {
            throw e;
        }

        return outStream.toByteArray();
    }

    /**
     * Little-endian, low 16 bits only: 300 gives {0x2C, 0x01}, and higher bits are dropped.
     */
    private static byte[] parseIntTo2Bytes(int value)
            throws IOException {
        byte[] bytes = new byte[2];
        bytes[0] = (byte) (value & 255);
        bytes[1] = (byte) ((value >> 8) & 255);

        return bytes;
    }

    /**
     * ByteBuffer is big-endian and putInt fills the first 4 bytes, leaving the rest zero; size 8
     * with value 0 gives eight zero bytes. A size below 4 makes putInt throw
     * BufferOverflowException.
     */
    private static byte[] parseIntToBytes(int size, int value) {
        ByteBuffer buffer = ByteBuffer.allocate(size);

        buffer.putInt(value);
        return buffer.array();
    }

    /**
     * Tries port, port+1 and so on until a bind succeeds. The 2000 ms timeout set here is what
     * ends connect() with SocketTimeoutException.
     */
    private DatagramSocket createUdpSocket(int port) throws SocketException {
        DatagramSocket socket = null;
        int i = port;
        boolean needLoop = true;
        while (needLoop) {
            try {
                socket = new DatagramSocket(i);
                needLoop = false;
            } catch (SocketException se) {
                Log.e("UDP_BroadCast", "UDP BroadCast Port is used. socketPort=" + i);
                i++;
            }
        }
        Log.d(TAG, "socketPort=" + i);
        socket.setBroadcast(true);
        socket.setSoTimeout(2000);
        return socket;
    }
}
