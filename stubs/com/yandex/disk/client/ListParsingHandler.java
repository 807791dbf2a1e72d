// Stand-in for the Yandex Disk client library (not served by any registry): receives the entries of a listing,
// page by page; the first entry of every page is the listed folder itself.
package com.yandex.disk.client;

public abstract class ListParsingHandler {

    /** @return whether the item was taken (counted for onPageFinished) */
    public boolean handleItem(ListItem item) {
        return false;
    }

    public void onPageFinished(int itemsOnPage) {
    }

    public boolean hasCancelled() {
        return false;
    }
}
