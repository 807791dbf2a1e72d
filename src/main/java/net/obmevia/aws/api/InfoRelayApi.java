/*
 * Wraps the account's file and folder calls on one host. Each method creates an empty response
 * entity and passes getResponse the call's path, the request XML and an anonymous StatusHandler
 * bound to that entity. It then returns the entity cast back to its own type. StatusHandler routes
 * every end tag: status is parsed into the entity, scrip goes to the scrip hook, and all other
 * tags reach the element hook with their trimmed text. Each call therefore overrides only the
 * hooks for the fields its answer carries.
 */
package net.obmevia.aws.api;

import java.io.IOException;

import net.obmevia.aws.api.entity.ApiResponse;
import net.obmevia.aws.api.entity.B_FileInfo;
import net.obmevia.aws.api.entity.B_FolderInfo;
import net.obmevia.aws.api.entity.BrowseFolderResponse;
import net.obmevia.aws.api.entity.FileRenameResponse;
import net.obmevia.aws.api.entity.FolderCreateResponse;
import net.obmevia.aws.api.entity.FolderRenameResponse;
import net.obmevia.aws.api.entity.GetMySyncFolderResponse;
import net.obmevia.aws.api.entity.FileRemoveRequest;
import net.obmevia.aws.api.entity.FileRemoveResponse;
import net.obmevia.aws.api.entity.FolderRemoveRequest;
import net.obmevia.aws.api.entity.FolderRemoveResponse;
import net.obmevia.aws.api.sax.BaseSaxHandler;

import org.xml.sax.Attributes;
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
        // Only status and scrip are kept; other elements of the answer reach the empty default
        // hook and are dropped.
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

    /**
     * The reply lists folder and file entries plus top-level paging fields; an entry is opened on
     * its start tag, filled by its child elements and added on its end tag.
     */
    public BrowseFolderResponse browseFolder(String requestXml) throws IOException, SAXException {
        final BrowseFolderResponse response = new BrowseFolderResponse();
        return (BrowseFolderResponse) getResponse("/inforelay/browsefolder/", requestXml, new StatusHandler(response) {
            // The entry being read; each field is null outside its own element.
            private B_FolderInfo folder;
            private B_FileInfo file;

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes)
                    throws SAXException {
                // Base start handling runs first; then a folder or file start tag opens a fresh
                // entry, replacing any unfinished one.
                super.startElement(uri, localName, qName, attributes);
                if (localName.equalsIgnoreCase("folder")) {
                    folder = new B_FolderInfo();
                } else if (localName.equalsIgnoreCase("file")) {
                    file = new B_FileInfo();
                }
            }

            @Override
            void element(String name, String text) {
                // An entry's end tag appends it to its list and clears it, so later fields land on
                // the next entry or on the response itself.
                if (name.equalsIgnoreCase("folder")) {
                    response.getFolderList().add(folder);
                    folder = null;
                } else if (name.equalsIgnoreCase("file")) {
                    response.getFileList().add(file);
                    file = null;
                } else if (folder != null || file != null) {
                    if (name.equalsIgnoreCase("id")) {
                        if (folder != null) folder.setId(text); else file.setId(text);
                    } else if (name.equalsIgnoreCase("display")) {
                        if (folder != null) folder.setDisplay(text); else file.setDisplay(text);
                    } else if (name.equalsIgnoreCase("createdtime")) {
                        if (folder != null) folder.setCreatedtime(text); else file.setCreatedtime(text);
                    } else if (name.equalsIgnoreCase("size") && file != null) {
                        file.setSize(Long.parseLong(text));
                    }
                } else if (name.equalsIgnoreCase("parent")) {
                    response.setParent(Long.parseLong(text));
                } else if (name.equalsIgnoreCase("rawfoldername")) {
                    response.setRawfoldername(text);
                } else if (name.equalsIgnoreCase("totalcount")) {
                    response.setTotalcount(Integer.parseInt(text));
                }
            }
        });
    }

    public GetMySyncFolderResponse getMySyncFolder(String requestXml) throws IOException, SAXException {
        final GetMySyncFolderResponse response = new GetMySyncFolderResponse();
        // Every element named id sets the entity, so when there are several, the last one read
        // wins.
        return (GetMySyncFolderResponse) getResponse("/folder/getmysyncfolder/", requestXml, new StatusHandler(response) {
            @Override
            void element(String name, String text) {
                if (name.equalsIgnoreCase("id")) {
                    response.setId(text);
                }
            }
        });
    }

    public FolderCreateResponse folderCreate(String requestXml) throws IOException, SAXException {
        final FolderCreateResponse response = new FolderCreateResponse();
        // Keeps scrip and the new folder's id, parsed as a long; non-numeric id text throws
        // NumberFormatException.
        return (FolderCreateResponse) getResponse("/folder/create/", requestXml, new StatusHandler(response) {
            @Override
            void scrip(String scrip) {
                response.setScrip(scrip);
            }

            @Override
            void element(String name, String text) {
                if (name.equalsIgnoreCase("id")) {
                    response.setId(Long.parseLong(text));
                }
            }
        });
    }

    public FileRenameResponse fileRename(String requestXml) throws IOException, SAXException {
        final FileRenameResponse response = new FileRenameResponse();
        // As with fileRemove, only status and scrip are kept.
        return (FileRenameResponse) getResponse("/file/rename/", requestXml, new StatusHandler(response) {
            @Override
            void scrip(String scrip) {
                response.setScrip(scrip);
            }
        });
    }

    public FolderRenameResponse folderRename(String requestXml) throws IOException, SAXException {
        final FolderRenameResponse response = new FolderRenameResponse();
        return (FolderRenameResponse) getResponse("/folder/rename/", requestXml, new StatusHandler(response) {
            @Override
            void scrip(String scrip) {
                response.setScrip(scrip);
            }
        });
    }

    /** Reads the status and scrip of an answer; element gets every other element's text. */
    abstract static class StatusHandler extends BaseSaxHandler {
        /**
         * The one entity this handler fills; getResponse returns it so BaseApi can hand it back to
         * the caller.
         */
        private final ApiResponse mResponse;

        StatusHandler(ApiResponse response) {
            mResponse = response;
        }

        /**
         * The default hooks do nothing, so tags no override handles are ignored.
         */
        void scrip(String scrip) {
        }

        void element(String name, String text) {
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Base end handling runs first; then the accumulated text in builder is trimmed and
            // dispatched by local name.
            super.endElement(uri, localName, qName);
            if (localName.equalsIgnoreCase("status")) {
                // Status text such as " 0 " trims to 0; text that is not an integer throws
                // NumberFormatException and stops the parse.
                mResponse.setStatus(Integer.parseInt(builder.toString().trim()));
            } else if (localName.equalsIgnoreCase("scrip")) {
                scrip(builder.toString().trim());
            } else {
                // Also receives entry and root end tags, such as folder and file, which
                // browseFolder relies on.
                element(localName, builder.toString().trim());
            }
        }

        @Override
        public ApiResponse getResponse() {
            return mResponse;
        }
    }
}
