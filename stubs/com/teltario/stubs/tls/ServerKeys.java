/*
 * Part of the replacement servers (stubs/): the key and self-made certificate of a replacement that answers over TLS
 * on this machine (the Flickr and Facebook replacements, the local cloud server's TLS front), made once with the
 * JDK's keytool into the temp folder, and the server side's TLS configuration over it.
 */
package com.teltario.stubs.tls;

import com.sun.net.httpserver.HttpsConfigurator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ServerKeys {
    private ServerKeys() {
    }

    /**
     * The PKCS12 file (alias "server") in the temp folder under the given name, made with keytool at the first call;
     * dname and san are keytool's -dname and -ext SAN= values.
     */
    public static synchronized File file(String name, String password, String dname, String san)
            throws IOException, InterruptedException {
        File file = new File(System.getProperty("java.io.tmpdir"), name);
        if (!file.exists()) {
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-keystore", file.getPath(),
                    "-storetype", "PKCS12", "-storepass", password, "-keypass", password,
                    "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", dname, "-ext", "SAN=" + san).redirectErrorStream(true).start();
            InputStream out = p.getInputStream();
            byte[] buffer = new byte[8192];
            while (out.read(buffer) > 0) {
                // keytool's messages are not needed
            }
            if (p.waitFor() != 0 || !file.exists()) {
                throw new IOException("keytool could not make the server's certificate");
            }
        }
        return file;
    }

    public static KeyStore load(File file, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(file);
        try {
            store.load(in, password);
        } finally {
            in.close();
        }
        return store;
    }

    /** The TLS configuration of a server that presents the key in keys. */
    public static HttpsConfigurator configurator(KeyStore keys, char[] password) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return new HttpsConfigurator(context);
    }
}
