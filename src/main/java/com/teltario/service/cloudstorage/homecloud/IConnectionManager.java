/*
 * Contract for getting, closing and counting per-device connections, and for shutting them down.
 */
package com.teltario.service.cloudstorage.homecloud;

public interface IConnectionManager {
	HcConnection getHcConnection(String deviceKey);

	void closeConnection(String deviceKey);

	int getConnectionCount();

	void exit();
}
