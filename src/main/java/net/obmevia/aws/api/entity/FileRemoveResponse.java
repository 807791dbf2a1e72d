/*
 * Extends the status response with a scrip string that has a setter but no getter.
 */
package net.obmevia.aws.api.entity;

public class FileRemoveResponse extends ApiResponse {
	private String _scrip;

	public void setScrip(String scrip) {
		_scrip = scrip;
	}
}
