/*
 * Builds a <browse> XML request for one page of a folder and sends it to the config's info relay
 * host, returning what InfoRelayApi.browseFolder parses. The folder and paging values are fixed at
 * construction, and the two sort values can change through setters. BaseHelper.process runs doApi
 * and turns an IOException or SAXException into a RequestFailedException.
 */
package net.obmevia.aws.api.helper;

import android.text.TextUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.InfoRelayApi;
import net.obmevia.aws.api.WebRelayApi;
import net.obmevia.aws.api.entity.ApiResponse;

import org.xml.sax.SAXException;

/**
 * One page of a folder's entries: folderid, the entry type to list (1: folders and files), whether
 * to include the hidden ones, the page size (0: all) and the page number, sorted as set.
 */
public class BrowseFolderHelper extends BaseHelper {
	private final String folderid;
	private final int type;
	private final int showhidden;
	private final int pagesize;
	private final int pageno;
	/**
	 * Both sort fields default to 0 and are read only when doApi builds the request, so a setter
	 * affects any process call made after it.
	 */
	private int sort = 0;
	private int sortByDesc = 0;

	public BrowseFolderHelper(String folderid, int type, int showhidden, int pagesize, int pageno) {
		this.folderid = folderid;
		this.type = type;
		this.showhidden = showhidden;
		this.pagesize = pagesize;
		this.pageno = pageno;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public void setSortByDesc(int sortByDesc) {
		this.sortByDesc = sortByDesc;
	}

	@Override
	protected ApiResponse doApi(ApiConfig config)
			throws MalformedURLException, ProtocolException, IOException, SAXException {
		// Token and userid come from config and are escaped; the int fields go in as decimal text.
		// Example: folderid 12, type 1, showhidden 0, pagesize 0, pageno 1 and the default sorting
		// give
		// <folderid>12</folderid><type>1</type><showhidden>0</showhidden><pagesize>0</pagesize><pageno>1</pageno><sortby>0</sortby><sortdirection>0</sortdirection>.
		String request = "<?xml version=\"1.0\" encoding=\"utf-8\"?><browse><token>" + TextUtils.htmlEncode(config.token)
				+ "</token><userid>" + TextUtils.htmlEncode(String.valueOf(config.userid)) + "</userid><folderid>"
				+ TextUtils.htmlEncode(String.valueOf(folderid)) + "</folderid><type>" + type + "</type><showhidden>"
				+ showhidden + "</showhidden><pagesize>" + pagesize + "</pagesize><pageno>" + pageno
				+ "</pageno><sortby>" + sort + "</sortby><sortdirection>" + sortByDesc + "</sortdirection></browse>";
		return new InfoRelayApi(config.infoRelay).browseFolder(request);
	}
}
