/*
 * Extends the status response with a settable scrip string and a long id that can be both read and
 * written.
 */
package net.obmevia.aws.api.entity;

public class FolderCreateResponse extends ApiResponse {
	private String _scrip;
	private long   _id;

	public void setScrip(String scrip) {
		_scrip = scrip;
	}

	public long getId() {
		return _id;
	}

	public void setId(long id) {
		_id = id;
	}
}
