/*
 * Starts and finishes a binary upload on the web relay host. It reuses InfoRelayApi's
 * package-private StatusHandler, so status is parsed the same way and only the upload fields are
 * added.
 */
package net.obmevia.aws.api;

import net.obmevia.aws.api.entity.ApiResponse;
import net.obmevia.aws.api.entity.FinishBinaryUploadResponse;
import net.obmevia.aws.api.entity.InitBinaryUploadResponse;
import net.obmevia.aws.api.sax.BaseSaxHandler;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * The account's web relay: the start and the end of a binary upload (its bytes go to
 * /webrelay/resumebinaryupload/ in between).
 */
public class WebRelayApi extends BaseApi {

    public WebRelayApi(String apiServer) {
        super(apiServer);
    }

    public InitBinaryUploadResponse initBinaryUpload(String requestXml) throws IOException, SAXException {
        final InitBinaryUploadResponse response = new InitBinaryUploadResponse();
        // Keeps the transaction id as text and the file id and offset as longs; non-numeric text
        // for either long throws NumberFormatException. Scrip is not overridden, so it is dropped.
        return (InitBinaryUploadResponse) getResponse("/webrelay/initbinaryupload/", requestXml,
                new InfoRelayApi.StatusHandler(response) {
            @Override
            void element(String name, String text) {
                if (name.equalsIgnoreCase("transid")) {
                    response.setTransactionId(text);
                } else if (name.equalsIgnoreCase("fileid")) {
                    response.setFileId(Long.valueOf(text));
                } else if (name.equalsIgnoreCase("offset")) {
                    response.setOffSet(Long.parseLong(text));
                }
            }
        });
    }

    public FinishBinaryUploadResponse finishBinaryUpload(String requestXml) throws IOException, SAXException {
        final FinishBinaryUploadResponse response = new FinishBinaryUploadResponse();
        // Only status and the uploaded file's id are kept; a fileid that is not a number throws
        // NumberFormatException.
        return (FinishBinaryUploadResponse) getResponse("/webrelay/finishbinaryupload/", requestXml,
                new InfoRelayApi.StatusHandler(response) {
            @Override
            void element(String name, String text) {
                if (name.equalsIgnoreCase("fileid")) {
                    response.setFileId(Long.valueOf(text));
                }
            }
        });
    }
}
