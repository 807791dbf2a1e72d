package com.teltario.service.asuscloud.client;

/**
 * The client's WebStorage service id and the key of its provisioning payload.
 */
public class ASUSWebStorage {
    public static final String SID = "YOUR_SID";
    public static final String progKey = "YOUR_PROGRAM_KEY_OF_24_BYTES";
}
