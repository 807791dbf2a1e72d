// Stand-in for the Dropbox Core API v1 Android SDK (com.dropbox.client2; no registry serves it):
// only the members the transfer manager calls, talking to the local server replacement
// (stubs/localserver/LocalCloudServer, its /dropbox/1/ calls).
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.AbstractHttpEntity;

/**
 * Issues the account, metadata, folder and upload calls: each builds its URL through
 * RESTUtility.buildURL, has the session sign the request, runs it through RESTUtility.execute and
 * reads the JSON map into an Account, Entry or chunk response. putFile streams the body itself,
 * reporting progress and checking for an abort after each buffer, and keeps the request in a
 * volatile field so cancelDirectUpload on another thread can abort it.
 */
public class DropboxAPI<SESS_T extends Session> {

    protected final SESS_T session;
    private volatile HttpUriRequest directUpload;

    public DropboxAPI(SESS_T session) {
        if (session == null) {
            throw new IllegalArgumentException("Session must not be null.");
        }
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    public Account accountInfo() throws DropboxException {
        assertAuthenticated();
        return new Account(call(new HttpGet(url(session.getAPIServer(), "/account/info", null))));
    }

    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        assertAuthenticated();
        String[] params = { "file_limit", fileLimit <= 0 ? null : String.valueOf(fileLimit), "hash", hash,
                "list", String.valueOf(list), "rev", rev, "locale", session.getLocale().toString() };
        return new Entry(call(new HttpGet(url(session.getAPIServer(),
                "/metadata/" + session.getAccessType() + slash(path), params))));
    }

    public Entry createFolder(String path) throws DropboxException {
        assertAuthenticated();
        String[] params = { "root", session.getAccessType().toString(), "path", path,
                "locale", session.getLocale().toString() };
        return new Entry(call(new HttpPost(url(session.getAPIServer(), "/fileops/create_folder", params))));
    }

    /** Uploads the stream's length bytes to path in one request. */
    public Entry putFile(String path, final InputStream is, final long length, String parentRev,
            final ProgressListener listener) throws DropboxException {
        assertAuthenticated();
        String[] params = { "overwrite", "false", "parent_rev", parentRev, "locale", session.getLocale().toString() };
        final HttpPut put = new HttpPut(url(session.getContentServer(),
                "/files_put/" + session.getAccessType() + slash(path), params));
        put.setEntity(new AbstractHttpEntity() {
            public boolean isRepeatable() {
                return false;
            }

            public long getContentLength() {
                return length;
            }

            public InputStream getContent() {
                return is;
            }

            public void writeTo(OutputStream out) throws IOException {
                byte[] buffer = new byte[8192];
                long done = 0;
                int n;
                while (done < length && (n = is.read(buffer, 0, (int) Math.min(buffer.length, length - done))) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (listener != null) {
                        listener.onProgress(done, length);
                    }
                    if (put.isAborted()) {
                        throw new IOException("upload cancelled");
                    }
                }
            }

            public boolean isStreaming() {
                return true;
            }
        });
        directUpload = put;
        try {
            return new Entry(call(put));
        } catch (DropboxIOException e) {
            if (put.isAborted()) {
                throw new DropboxPartialFileException(-1L);
            }
            throw e;
        } finally {
            directUpload = null;
        }
    }

    /** Stops the running putFile. */
    public void cancelDirectUpload() {
        HttpUriRequest request = directUpload;
        if (request != null) {
            request.abort();
        }
    }

    /** A request for one chunk of a chunked upload; nothing is sent before upload(). */
    public ChunkedUploadRequest chunkedUploadRequest(InputStream is, long length, ProgressListener listener,
            long offset, String uploadId) {
        String[] params = offset == 0 ? new String[0]
                : new String[] { "upload_id", uploadId, "offset", String.valueOf(offset) };
        HttpPut request = new HttpPut(RESTUtility.buildURL(session.getContentServer(), 1, "/chunked_upload/", params));
        session.sign(request);
        // The listener argument is not used, so a chunk upload reports no progress here; the SDK's
        // chunked upload request reports progress to the listener when one is given.
        request.setEntity(new org.apache.http.entity.InputStreamEntity(is, length));
        return new ChunkedUploadRequest(request, session);
    }

    protected void assertAuthenticated() throws DropboxUnlinkedException {
        if (!session.isLinked()) {
            throw new DropboxUnlinkedException();
        }
    }

    private String url(String server, String target, String[] params) {
        return RESTUtility.buildURL(server, 1, target, params);
    }

    private static String slash(String path) {
        return path.startsWith("/") ? path : "/" + path;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> call(HttpUriRequest request) throws DropboxException {
        session.sign(request);
        return (Map<String, Object>) RESTUtility.parseAsJSON(RESTUtility.execute(session, request));
    }

    private static long number(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    private static String string(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    public static class ChunkedUploadRequest {
        private final HttpUriRequest request;
        private final Session session;

        ChunkedUploadRequest(HttpUriRequest request, Session session) {
            this.request = request;
            this.session = session;
        }

        @SuppressWarnings("unchecked")
        public ChunkedUploadResponse upload() throws DropboxException {
            return new ChunkedUploadResponse((Map<String, Object>) RESTUtility.parseAsJSON(
                    RESTUtility.execute(session, request, 180000)));
        }

        public void abort() {
            request.abort();
        }
    }

    public static class ChunkedUploadResponse {
        private final String uploadId;
        private final long offset;

        public ChunkedUploadResponse(Map<String, Object> fields) {
            uploadId = string(fields, "upload_id");
            offset = number(fields, "offset");
        }

        public String getUploadId() {
            return uploadId;
        }

        public long getOffset() {
            return offset;
        }
    }

    public static class Account {
        public final String country;
        public final String displayName;
        public final long quota;
        public final long quotaNormal;
        public final long quotaShared;
        public final long uid;
        public final String referralLink;

        @SuppressWarnings("unchecked")
        public Account(Map<String, Object> map) {
            country = string(map, "country");
            displayName = string(map, "display_name");
            uid = number(map, "uid");
            referralLink = string(map, "referral_link");
            Map<String, Object> quotaInfo = (Map<String, Object>) map.get("quota_info");
            quota = number(quotaInfo, "quota");
            quotaNormal = number(quotaInfo, "normal");
            quotaShared = number(quotaInfo, "shared");
        }
    }

    public static class Entry {
        public long bytes;
        public String hash;
        public String icon;
        public boolean isDir;
        public String modified;
        public String clientMtime;
        public String path;
        public String root;
        public String size;
        public String mimeType;
        public String rev;
        public boolean thumbExists;
        public boolean isDeleted;
        public List<Entry> contents;

        public Entry() {
        }

        @SuppressWarnings("unchecked")
        public Entry(Map<String, Object> map) {
            bytes = number(map, "bytes");
            hash = string(map, "hash");
            icon = string(map, "icon");
            isDir = Boolean.TRUE.equals(map.get("is_dir"));
            modified = string(map, "modified");
            clientMtime = string(map, "client_mtime");
            path = string(map, "path");
            root = string(map, "root");
            size = string(map, "size");
            mimeType = string(map, "mime_type");
            rev = string(map, "rev");
            thumbExists = Boolean.TRUE.equals(map.get("thumb_exists"));
            isDeleted = Boolean.TRUE.equals(map.get("is_deleted"));
            Object children = map.get("contents");
            if (children instanceof List) {
                contents = new ArrayList<Entry>();
                for (Object child : (List<Object>) children) {
                    contents.add(new Entry((Map<String, Object>) child));
                }
            }
        }

        public String fileName() {
            int slash = path.lastIndexOf('/');
            return slash < 0 ? path : path.substring(slash + 1);
        }

        public String parentPath() {
            if (path.equals("/")) {
                return "";
            }
            int slash = path.lastIndexOf('/');
            return path.substring(0, slash + 1);
        }
    }

    /** The body of a file download; close() aborts the request. */
    public static class DropboxInputStream extends FilterInputStream {
        private final HttpUriRequest request;

        public DropboxInputStream(HttpUriRequest request, HttpResponse response) throws DropboxException {
            super(null);
            this.request = request;
            try {
                in = response.getEntity().getContent();
            } catch (IOException e) {
                throw new DropboxIOException(e);
            }
        }

        @Override
        public void close() throws IOException {
            request.abort();
        }
    }
}
