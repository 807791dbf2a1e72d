/*
 * Adds a total, initially 0, and an initially empty raw entry list to the status; callers fill the
 * list through the reference it returns.
 */
package net.obmevia.aws.api.entity;

import java.util.LinkedList;
import java.util.List;

public class SqlQueryResponse extends ApiResponse
{
	private int  total;
	private List entryList;

	public SqlQueryResponse() {
		total     = 0;
		entryList = new LinkedList();
	}

	public List getEntryList() {
		return entryList;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
