/*
 * Builds one lazily created instance mapping each socket type to the single ISocketFactory found
 * through ServiceLoader, then delegates client and server socket creation to the factory
 * registered for the requested type.
 */
package fr.m2m.remote;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

public class SocketFactory {

    private static SocketFactory INSTANCE = null;

    public static SocketFactory getInstance() {
        if (INSTANCE==null)
            INSTANCE=new SocketFactory();
        return INSTANCE;
    }

    private final Map<ISocketFactory.SocketType, ISocketFactory> socketFactoryMap = new HashMap<ISocketFactory.SocketType, ISocketFactory>();

    private SocketFactory() {
        // Providers are discovered with the calling thread's context class loader, so the instance
        // sees those visible to whichever thread first calls getInstance.
        this(Thread.currentThread().getContextClassLoader());
    }

    private SocketFactory(ClassLoader classLoader) {
        ServiceLoader<ISocketFactory> serviceLoader = ServiceLoader.load(ISocketFactory.class,classLoader );

        Iterator<ISocketFactory> serviceLoaderIterator = serviceLoader.iterator();
        while (serviceLoaderIterator.hasNext())
        {
            ISocketFactory socketFactory = serviceLoaderIterator.next();
            // A second provider for an already registered type aborts construction, keeping
            // exactly one factory per type.
            if (socketFactoryMap.containsKey(socketFactory.getSocketType())) {
                throw new RuntimeException("Multiple Socket <"+socketFactory.getSocketType()+"> is not allowed !");
            }
            socketFactoryMap.put(socketFactory.getSocketType(), socketFactory);
        }
    }

    public boolean isAvailable(ISocketFactory.SocketType socketType) {
        return socketFactoryMap.containsKey(socketType);
    }

    /**
     * An unregistered type has no map entry here; isAvailable tells callers whether one exists.
     */
    public ISocket create(ISocketFactory.SocketType socketType, InetAddress remoteAddr, int remotePort) throws IOException {
        return socketFactoryMap.get(socketType).createSocket(remoteAddr, remotePort);
    }

    public IServerSocket createServer(ISocketFactory.SocketType socketType, InetAddress remoteAddress, int portLocal) throws IOException {
        return socketFactoryMap.get(socketType).createSocketServer(remoteAddress, portLocal);
    }

}
