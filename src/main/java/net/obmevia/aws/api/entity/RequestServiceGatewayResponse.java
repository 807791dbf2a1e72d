/*
 * Extends the status response with three strings: a service gateway, which can be read back, and a
 * time and an account sync state, which have only setters.
 */
package net.obmevia.aws.api.entity;

public class RequestServiceGatewayResponse extends ApiResponse {
	private String _servicegateway;
	private String _time;
	private String _accountsyncstate;

	public String getServicegateway() {
		return _servicegateway;
	}
	
	public void setServicegateway(String servicegateway) {
		_servicegateway = servicegateway;
	}

	public void setTime(String time) {
		_time = time;
	}

	public void setAccountsyncstate(String accountsyncstate) {
		_accountsyncstate = accountsyncstate;
	}
}
