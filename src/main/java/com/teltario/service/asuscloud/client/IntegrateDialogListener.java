package com.teltario.service.asuscloud.client;

/**
 * Told whether the portal account integration succeeded.
 */
public interface IntegrateDialogListener {
    void intergrateResult(boolean success);
}
