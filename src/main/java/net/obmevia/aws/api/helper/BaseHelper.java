package net.obmevia.aws.api.helper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.ApiResponse;

import org.xml.sax.SAXException;

/**
 * One WebStorage call made from the account's ApiConfig.
 */
public abstract class BaseHelper {

    public ApiResponse process(ApiConfig config)
            throws MalformedURLException, ProtocolException, IOException, SAXException {
        return doApi(config);
    }

    protected abstract ApiResponse doApi(ApiConfig config)
            throws MalformedURLException, ProtocolException, IOException, SAXException;
}
