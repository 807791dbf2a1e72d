package com.teltario.service.cloudstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

import com.teltario.host.CloudRequest;
import com.teltario.host.Program;
import com.teltario.host.ProgramTestRunner;
import com.teltario.service.cloudstorage.common.MsgObj;

import java.util.ArrayList;
import java.util.List;

import localserver.LocalCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The cloud storage hub bound as the gallery binds it, against the local disk server (Yandex Disk, type 9). */
@RunWith(ProgramTestRunner.class)
@Program("azs")
public class CloudStorageServiceTest {
    private LocalCloudServer mServer;
    private String mAccount;
    private ServiceController<CloudStorageService> mController;
    private IBinder mBinder;

    @Before
    public void setUp() throws Exception {
        mServer = CloudRequest.startServer(RuntimeEnvironment.getApplication());
        mAccount = CloudRequest.signIn(mServer, "user@example.com", "secret");
        CloudRequest.put(mServer, mAccount, "/Photos/", null);
        CloudRequest.put(mServer, mAccount, "/Photos/a.jpg", new byte[] {1, 2, 3});
        CloudRequest.put(mServer, mAccount, "/Photos/b.png", new byte[] {4, 5});
        mController = Robolectric.buildService(CloudStorageService.class).create();
        mBinder = mController.get().onBind(new Intent());
    }

    @After
    public void tearDown() {
        mController.destroy();
        mServer.stop();
    }

    private MsgObj request(int what, String account, MsgObj.FileObj path, MsgObj.FileObj... files)
            throws Exception {
        MsgObj msgObj = new MsgObj(new MsgObj.StorageObj(9, "user@example.com", account));
        msgObj.setFileObjPath(path);
        if (files.length > 0) {
            msgObj.setFileObjFiles(files);
        }
        Message answer = CloudRequest.send(mBinder, what, msgObj);
        assertNotNull("no answer to " + what, answer);
        assertEquals((int) CommandUtils.sSparseArrayResponse.get(what), answer.what);
        return CloudRequest.msgObjOf(answer);
    }

    private static MsgObj.FileObj folder(String parent, String name) {
        return new MsgObj.FileObj(name, parent, true, 0, 0, "DWR", false);
    }

    private static List<String> names(MsgObj reply) {
        List<String> names = new ArrayList<String>();
        for (MsgObj.FileObj file : reply.getFileObjFiles()) {
            names.add(file.getFullPath() + (file.getIsDirectory() ? " dir" : " " + (long) file.getFileSize()));
        }
        return names;
    }

    @Test
    public void listsAFolder() throws Exception {
        MsgObj reply = request(8, mAccount, folder("/", "Photos"));
        assertEquals(1, reply.getResultCode());
        assertEquals(true, reply.getEndPage());
        List<String> expected = new ArrayList<String>();
        expected.add("/Photos/a.jpg 3");
        expected.add("/Photos/b.png 2");
        assertEquals(expected, names(reply));
        assertEquals("image/jpeg", reply.getFileObjFiles()[0].getMimeType());
    }

    @Test
    public void aFolderThatIsNotThereAnswersError201() throws Exception {
        MsgObj reply = request(8, mAccount, folder("/", "Nowhere"));
        assertEquals(-1, reply.getResultCode());
        assertEquals(201, reply.getErrMsg());
        assertEquals(true, reply.getEndPage());
    }

    @Test
    public void anAccountWithoutTokenAnswersError4() throws Exception {
        MsgObj reply = request(8, "{}", folder("/", "Photos"));
        assertEquals(-1, reply.getResultCode());
        assertEquals(4, reply.getErrMsg());
    }

    @Test
    public void createsRenamesAndDeletesAFolder() throws Exception {
        assertEquals(1, request(16, mAccount, null, folder("/", "Trip")).getResultCode());
        assertEquals(105, request(16, mAccount, null, folder("/", "Trip")).getErrMsg());
        assertEquals(1, request(18, mAccount, folder("/", "Trip"), folder("/", "Holiday")).getResultCode());
        assertEquals(1, request(17, mAccount, null, folder("/", "Holiday")).getResultCode());
        List<String> expected = new ArrayList<String>();
        expected.add("/Photos dir");
        assertEquals(expected, names(request(8, mAccount, folder("", "/"))));
    }
}
