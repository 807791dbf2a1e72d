package net.obmevia.aws.api;

import java.io.IOException;

import net.obmevia.aws.api.entity.ApiResponse;
import net.obmevia.aws.api.entity.FileRemoveRequest;
import net.obmevia.aws.api.entity.FileRemoveResponse;
import net.obmevia.aws.api.entity.FolderRemoveRequest;
import net.obmevia.aws.api.entity.FolderRemoveResponse;
import net.obmevia.aws.api.sax.BaseSaxHandler;

import org.xml.sax.SAXException;

/**
 * The account's info relay: changes to its files and folders.
 */
public class InfoRelayApi extends BaseApi {

    public InfoRelayApi(String apiServer) {
        super(apiServer);
    }

    public FileRemoveResponse fileRemove(FileRemoveRequest request) throws IOException, SAXException {
        final FileRemoveResponse response = new FileRemoveResponse();
        return (FileRemoveResponse) getResponse("/file/remove/", request.toXml(), new StatusHandler(response) {
            @Override
            void scrip(String scrip) {
                response.setScrip(scrip);
            }
        });
    }

    public FolderRemoveResponse folderRemove(FolderRemoveRequest request) throws IOException, SAXException {
        final FolderRemoveResponse response = new FolderRemoveResponse();
        return (FolderRemoveResponse) getResponse("/folder/remove/", request.toXml(), new StatusHandler(response) {
            @Override
            void scrip(String scrip) {
                response.setScrip(scrip);
            }
        });
    }

    /** Reads the status and scrip of an answer. */
    private abstract static class StatusHandler extends BaseSaxHandler {
        private final ApiResponse mResponse;

        StatusHandler(ApiResponse response) {
            mResponse = response;
        }

        abstract void scrip(String scrip);

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            if (localName.equalsIgnoreCase("status")) {
                mResponse.setStatus(Integer.parseInt(builder.toString().trim()));
            } else if (localName.equalsIgnoreCase("scrip")) {
                scrip(builder.toString().trim());
            }
        }

        @Override
        public ApiResponse getResponse() {
            return mResponse;
        }
    }
}
