/*
 * Wraps an SSLSocket so that only TLS 1.2 or newer is enabled. The constructor narrows the wrapped
 * socket's enabled protocols once, and each override then passes straight to that socket. State
 * such as the session, streams and timeouts therefore lives there. The filter only governs
 * handshakes that start after construction.
 */
package app.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * An SSLSocket that enables TLSv1.2 and newer, of the protocols the wrapped socket supports, and
 * hands every call to that socket.
 */
public final class TlsSocketWrapper extends SSLSocket {
    /**
     * The overridden methods read and change only this socket, not the state inherited from
     * Socket.
     */
    public final SSLSocket socket;

    public TlsSocketWrapper(final SSLSocket socket) {
        this.socket = socket;
        final ArrayList<String> protocols = new ArrayList<>();
        // Walks the protocols the wrapped socket supports in their given order and keeps those
        // from TLSv1.2 upward.
        for (final String protocol : socket.getSupportedProtocols()) {
            // TLSv1 and TLSv1.1 sort below TLSv1.2; SSLv3 and SSLv2Hello are not TLS.
            if (protocol.startsWith("TLSv") && protocol.compareTo("TLSv1.2") >= 0) {
                // Example: TLSv1.3 matches TLSv1.2 up to its last character, and '3' sorts after
                // '2', so it passes. TLSv1.2 itself compares equal and passes.
                protocols.add(protocol);
            }
        }
        // This replaces whatever the socket had enabled, so a protocol below TLSv1.2 that was
        // enabled before wrapping is turned off.
        socket.setEnabledProtocols(protocols.toArray(new String[0]));
    }

    /**
     * Cipher suite calls go to the wrapped socket, so a suite set through the wrapper is the one
     * its handshake uses.
     */
    @Override public String[] getSupportedCipherSuites() { return socket.getSupportedCipherSuites(); }
    @Override public String[] getEnabledCipherSuites() { return socket.getEnabledCipherSuites(); }
    @Override public void setEnabledCipherSuites(final String[] suites) { socket.setEnabledCipherSuites(suites); }
    @Override public String[] getSupportedProtocols() { return socket.getSupportedProtocols(); }
    @Override public String[] getEnabledProtocols() { return socket.getEnabledProtocols(); }
    /**
     * Setting protocols here replaces the list the constructor chose, so a caller can turn older
     * protocols back on through this method.
     */
    @Override public void setEnabledProtocols(final String[] protocols) { socket.setEnabledProtocols(protocols); }
    /**
     * getSession on the wrapped socket may run its handshake, which then uses the filtered
     * protocols.
     */
    @Override public SSLSession getSession() { return socket.getSession(); }
    @Override public SSLSession getHandshakeSession() { return socket.getHandshakeSession(); }
    @Override public void addHandshakeCompletedListener(final HandshakeCompletedListener listener) { socket.addHandshakeCompletedListener(listener); }
    @Override public void removeHandshakeCompletedListener(final HandshakeCompletedListener listener) { socket.removeHandshakeCompletedListener(listener); }
    /**
     * The handshake uses whatever protocols are enabled at the time of this call.
     */
    @Override public void startHandshake() throws IOException { socket.startHandshake(); }
    @Override public void setUseClientMode(final boolean mode) { socket.setUseClientMode(mode); }
    @Override public boolean getUseClientMode() { return socket.getUseClientMode(); }
    @Override public void setNeedClientAuth(final boolean need) { socket.setNeedClientAuth(need); }
    @Override public boolean getNeedClientAuth() { return socket.getNeedClientAuth(); }
    @Override public void setWantClientAuth(final boolean want) { socket.setWantClientAuth(want); }
    @Override public boolean getWantClientAuth() { return socket.getWantClientAuth(); }
    @Override public void setEnableSessionCreation(final boolean flag) { socket.setEnableSessionCreation(flag); }
    @Override public boolean getEnableSessionCreation() { return socket.getEnableSessionCreation(); }
    @Override public SSLParameters getSSLParameters() { return socket.getSSLParameters(); }
    @Override public void setSSLParameters(final SSLParameters params) { socket.setSSLParameters(params); }
    @Override public String getApplicationProtocol() { return socket.getApplicationProtocol(); }
    @Override public String getHandshakeApplicationProtocol() { return socket.getHandshakeApplicationProtocol(); }

    /**
     * Connecting and binding act on the wrapped socket. The wrapper itself never connects, which
     * is why the address and state queries below also ask that socket.
     */
    @Override public void connect(final SocketAddress endpoint) throws IOException { socket.connect(endpoint); }
    @Override public void connect(final SocketAddress endpoint, final int timeout) throws IOException { socket.connect(endpoint, timeout); }
    @Override public void bind(final SocketAddress bindpoint) throws IOException { socket.bind(bindpoint); }
    @Override public InetAddress getInetAddress() { return socket.getInetAddress(); }
    @Override public InetAddress getLocalAddress() { return socket.getLocalAddress(); }
    @Override public int getPort() { return socket.getPort(); }
    @Override public int getLocalPort() { return socket.getLocalPort(); }
    @Override public SocketAddress getRemoteSocketAddress() { return socket.getRemoteSocketAddress(); }
    @Override public SocketAddress getLocalSocketAddress() { return socket.getLocalSocketAddress(); }
    /**
     * The streams belong to the wrapped socket, so bytes written here pass through its TLS layer
     * and its handshake.
     */
    @Override public InputStream getInputStream() throws IOException { return socket.getInputStream(); }
    @Override public OutputStream getOutputStream() throws IOException { return socket.getOutputStream(); }
    @Override public void setTcpNoDelay(final boolean on) throws SocketException { socket.setTcpNoDelay(on); }
    @Override public boolean getTcpNoDelay() throws SocketException { return socket.getTcpNoDelay(); }
    @Override public void setSoLinger(final boolean on, final int linger) throws SocketException { socket.setSoLinger(on, linger); }
    @Override public int getSoLinger() throws SocketException { return socket.getSoLinger(); }
    @Override public void sendUrgentData(final int data) throws IOException { socket.sendUrgentData(data); }
    @Override public void setOOBInline(final boolean on) throws SocketException { socket.setOOBInline(on); }
    @Override public boolean getOOBInline() throws SocketException { return socket.getOOBInline(); }
    /**
     * Socket options go to the wrapped socket, so a timeout set here limits reads from the stream
     * returned above.
     */
    @Override public void setSoTimeout(final int timeout) throws SocketException { socket.setSoTimeout(timeout); }
    @Override public int getSoTimeout() throws SocketException { return socket.getSoTimeout(); }
    @Override public void setSendBufferSize(final int size) throws SocketException { socket.setSendBufferSize(size); }
    @Override public int getSendBufferSize() throws SocketException { return socket.getSendBufferSize(); }
    @Override public void setReceiveBufferSize(final int size) throws SocketException { socket.setReceiveBufferSize(size); }
    @Override public int getReceiveBufferSize() throws SocketException { return socket.getReceiveBufferSize(); }
    @Override public void setKeepAlive(final boolean on) throws SocketException { socket.setKeepAlive(on); }
    @Override public boolean getKeepAlive() throws SocketException { return socket.getKeepAlive(); }
    @Override public void setTrafficClass(final int tc) throws SocketException { socket.setTrafficClass(tc); }
    @Override public int getTrafficClass() throws SocketException { return socket.getTrafficClass(); }
    @Override public void setReuseAddress(final boolean on) throws SocketException { socket.setReuseAddress(on); }
    @Override public boolean getReuseAddress() throws SocketException { return socket.getReuseAddress(); }
    /**
     * Closing ends the wrapped socket; the wrapper has nothing of its own to release.
     */
    @Override public void close() throws IOException { socket.close(); }
    @Override public void shutdownInput() throws IOException { socket.shutdownInput(); }
    @Override public void shutdownOutput() throws IOException { socket.shutdownOutput(); }
    /**
     * toString shows the wrapped socket's description, not the wrapper's.
     */
    @Override public String toString() { return socket.toString(); }
    /**
     * isConnected, isBound and isClosed report on the wrapped socket, so they stay correct even
     * though the wrapper itself never connects.
     */
    @Override public boolean isConnected() { return socket.isConnected(); }
    @Override public boolean isBound() { return socket.isBound(); }
    @Override public boolean isClosed() { return socket.isClosed(); }
    @Override public boolean isInputShutdown() { return socket.isInputShutdown(); }
    @Override public boolean isOutputShutdown() { return socket.isOutputShutdown(); }
}
