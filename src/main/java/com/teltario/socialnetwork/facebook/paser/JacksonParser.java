/*
 * Holds one shared Jackson JsonFactory for this package; it declares no methods.
 */
package com.teltario.socialnetwork.facebook.paser;

import org.codehaus.jackson.JsonFactory;

public class JacksonParser {
    static final String TAG = "JacksonParser";

    static JsonFactory jf = new JsonFactory();

}
