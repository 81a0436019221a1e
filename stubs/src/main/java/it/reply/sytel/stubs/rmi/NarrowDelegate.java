package it.reply.sytel.stubs.rmi;

import java.rmi.Remote;

import javax.rmi.CORBA.PortableRemoteObjectDelegate;

/**
 * Stand-in for the ORB's javax.rmi.PortableRemoteObject delegate (named by the system property
 * javax.rmi.CORBA.PortableRemoteObjectClass): only narrow, a checked cast, as the objects handed
 * out by the container's remote naming are already proxies of the interfaces asked for.
 */
public class NarrowDelegate implements PortableRemoteObjectDelegate {

    public Object narrow(Object narrowFrom, Class narrowTo) {
        return narrowTo.cast(narrowFrom);
    }

    public void exportObject(Remote obj) {
        throw new UnsupportedOperationException();
    }

    public Remote toStub(Remote obj) {
        throw new UnsupportedOperationException();
    }

    public void unexportObject(Remote obj) {
        throw new UnsupportedOperationException();
    }

    public void connect(Remote target, Remote source) {
        throw new UnsupportedOperationException();
    }
}
