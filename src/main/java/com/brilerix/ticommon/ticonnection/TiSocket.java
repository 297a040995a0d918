/*
 * Provides a TCP client and server front end that hands all socket work to a SocketDispatcher
 * thread. The constructor sets up TiConnection with 600, creates and starts the dispatcher, then
 * blocks until the dispatcher calls initOK. Connect and listen requests are passed to the
 * dispatcher, and the dispatcher reports connection outcomes back through connected and
 * connectFailed to the event listener given at creation.
 */
package com.brilerix.ticommon.ticonnection;

import com.brilerix.ticommon.titrace.TiTracer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;

public class TiSocket {
    private static final TiTracer tracer = TiTracer.create(TiSocket.class);

    /**
     * Set from the dispatcher through initOK and polled by the constructor, so a TiSocket is only
     * handed out after the dispatcher has signalled it is ready.
     */
    private boolean initialized;
    private SocketDispatcher dispatcher;
    private TiEventSocket eventListener;

    private TiSocket(TiEventSocket event, int maxThreads) {
        TiConnection.initialize(600);
        dispatcher = SocketDispatcher.create(this, maxThreads);
        eventListener = event;
        dispatcher.start();
        // waiting until the dispatcher calls initOK()
        while(!initialized)
        {
            try {
                // Polls every millisecond; an interrupt is only printed and the wait continues.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void initOK()
    {
        initialized=true;
    }
    public static TiSocket create(TiEventSocket event, int maxThreads) {
        return new TiSocket(event, maxThreads);
    }

    public static TiSocket create(int maxThreads) {
        return new TiSocket(null, maxThreads);
    }

    public TiConnection connect(String host, Integer port) {
        return dispatcher.connect(host, port);
    }

    public TiConnection connect(String ipendpoint) {
        String[] host = ipendpoint.split(":");
        return dispatcher.connect(host[0], Integer.valueOf(host[1]));
    }

    public void listen(String host, int port) {
        InetSocketAddress localAddress = new InetSocketAddress(host, port);
        dispatcher.setName("TiSocketListener @[TCP]L:" + localAddress);
        try {
            ServerSocketChannel socketChannel = ServerSocketChannel.open();
            try {
                socketChannel.socket().bind(localAddress);
                socketChannel.configureBlocking(false);
            } catch (IOException e) {
                // Closes the channel if bind or non-blocking setup fails so it is not left open,
                // then rethrows to the outer catch, which only prints the error.
                socketChannel.close();
                throw e;
            }
            if(tracer.DebugAvailable()) tracer.Debug("Server is Listening on [TCP]L: " + localAddress);
            dispatcher.listen(socketChannel);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void connected(TiConnection conn) {
        // Forwards the dispatcher's callback to the listener passed to create.
        eventListener.connected(conn);
    }

    public void connectFailed(TiConnection conn) {
        eventListener.connectFailed(conn);
    }

    public void dispose() {
        dispatcher.dispose();
    }

    @Override
    public String toString() {
        // Combines the dispatcher's own text with the shared TiConnection report.
        StringBuffer sb = new StringBuffer("TiSocket Report:\r\n");
        sb.append(dispatcher);
        sb.append("\r\nTiConnection Report:\r\n");
        sb.append(TiConnection.report());
        return sb.toString();
    }

}
