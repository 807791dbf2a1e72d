/*
 * Abstract base that carries the integer status each response subclass inherits.
 */
package net.obmevia.aws.api.entity;

public abstract class ApiResponse {
	protected int   _status;

	public int getStatus() {
		return _status;
	}
	
	public void setStatus(int status) {
		_status = status;
	}	
}
