/*
 * Adapts a given SSLContext to the Apache HttpClient socket factory type, so that the client's
 * plain sockets and its layered sockets over an existing connection both come from that context.
 */
package co.midalor.bigfishscenepack.susi;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Makes the sign-in server's TLS sockets from the given context.
 */
@SuppressWarnings("deprecation")
public class SusiSSLSocketFactory extends SSLSocketFactory {

    private final SSLContext sslContext;

    public SusiSSLSocketFactory(SSLContext sslContext) throws GeneralSecurityException {
        // The null trust store only satisfies the parent constructor; the two socket-creating
        // methods below take their sockets from the given context instead.
        super((KeyStore) null);
        this.sslContext = sslContext;
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS for the given host and port over a socket that is already connected;
        // autoClose decides whether closing the TLS socket also closes the one beneath it.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }
}
