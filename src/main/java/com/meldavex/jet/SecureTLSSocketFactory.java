/*
 * Socket factory that passes every socket creation and cipher-suite query to the platform's
 * default HTTPS socket factory. Each returned SSLSocket is wrapped in TlsSocketWrapper, so
 * connections made through this factory get that wrapper's behaviour. Sockets that are not
 * SSLSocket instances are returned unchanged.
 */
package com.meldavex.jet;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import app.net.TlsSocketWrapper;

public class SecureTLSSocketFactory extends SSLSocketFactory {
    /**
     * Read once, when the factory is constructed; a default set on HttpsURLConnection later does
     * not affect this instance.
     */
    public final SSLSocketFactory delegate = HttpsURLConnection.getDefaultSSLSocketFactory();

    @Override
    public final Socket createSocket(final Socket s, final String host, final int port, final boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket s. autoClose decides whether closing the
        // TLS socket also closes s.
        return wrapSocket(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public final Socket createSocket(final String host, final int port) throws IOException {
        return wrapSocket(delegate.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort) throws IOException {
        return wrapSocket(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public final Socket createSocket(final InetAddress host, final int port) throws IOException {
        return wrapSocket(delegate.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
        return wrapSocket(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Needs no factory instance; any socket's type alone decides whether it is wrapped.
     */
    public static Socket wrapSocket(final Socket socket) {
        if (socket instanceof SSLSocket) {
            return new TlsSocketWrapper((SSLSocket) socket);
        }
        // NOTE: 暗号化されたソケットでなければそのまま
        return socket;
    }

    @Override
    public final String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

}
