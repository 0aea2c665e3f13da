package com.quavivex.agentv;

import org.omg.dds.pub.Publisher;
import org.omg.dds.sub.Subscriber;

/**
 * Callers must check start()'s boolean result before treating the service as running. After
 * close(), only init() makes the instance usable again.
 */
public interface Microsvc {

    // Initialize a new instance of a microservice
    // pub: DDS publisher
    // sub: DDS subscriber
    // args: startup arguments
    public void init(Publisher pub, Subscriber sub, String [] args);

    ////////////////////////////////////////////////////////////////////////////////
    // start the microservice that is initialized
    //
    // @return true if the microservice was correctly started, false otherwise
    ////////////////////////////////////////////////////////////////////////////////

    public boolean start();

    ////////////////////////////////////////////////////////////////////////////////
    // stop the microservice that is started (initialized)
    ////////////////////////////////////////////////////////////////////////////////

    public void stop();

    ////////////////////////////////////////////////////////////////////////////////
    // close an instance of a microservice, meaning that all associated resources should be disposed
    // NOTE: in order to reuse this microservice, a call to init() should be performed again
    ////////////////////////////////////////////////////////////////////////////////

    public void close();
}
