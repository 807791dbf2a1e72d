package net.obmevia.aws.api.helper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.ApiResponse;
import net.obmevia.aws.api.exception.APIException;

import org.xml.sax.SAXException;

/**
 * One WebStorage call made from the account's ApiConfig.
 */
public abstract class BaseHelper {

    /**
     * The answer of the call; a call that doesn't get through (no connection, an answer that
     * isn't the API's) is an APIException of status 999.
     */
    public ApiResponse process(ApiConfig config) throws APIException {
        try {
            return doApi(config);
        } catch (IOException e) {
            throw new RequestFailedException(e.toString());
        } catch (SAXException e) {
            throw new RequestFailedException(e.toString());
        }
    }

    /** A call that didn't get through. */
    public static class RequestFailedException extends APIException {
        public RequestFailedException(String message) {
            super(message);
        }
    }

    protected abstract ApiResponse doApi(ApiConfig config)
            throws MalformedURLException, ProtocolException, IOException, SAXException;
}
