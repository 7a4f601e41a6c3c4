package com.caltavel.models;

import com.caltavel.Network;
import com.caltavel.event.NetworkListener;

/**
 * Forwards every call to the Network given at construction; a null network fails on first use.
 */
public class NetworkModel extends AbstractModel
{
/** The service object for Network functions. */
private Network network;

public NetworkModel(Network network)
{
  super();
  this.network = network;
}

/** Starts the network. */
public void start()
{
  network.start();
}

/** Stops the network. */
public void stop()
{
  network.stop();
}

public void addNetworkListener(NetworkListener l)
{
  network.addNetworkListener(l);
}

public void removeNetworkListener(NetworkListener l)
{
  network.removeNetworkListener(l);
}
}
