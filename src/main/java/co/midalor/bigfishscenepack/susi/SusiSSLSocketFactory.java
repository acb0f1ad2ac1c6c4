package co.midalor.bigfishscenepack.susi;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Makes the sign-in server's TLS sockets from the given context.
 */
@SuppressWarnings("deprecation")
public class SusiSSLSocketFactory extends SSLSocketFactory {

    public SusiSSLSocketFactory(SSLContext sslContext) {
        super(sslContext);
    }
}
