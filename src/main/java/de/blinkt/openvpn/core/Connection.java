/*
 * A serializable endpoint record: ConfigParser sets the host, the port as text and the UDP flag; a
 * new entry starts enabled with timeout 0.
 */
package de.blinkt.openvpn.core;

import java.io.Serializable;

/** One remote endpoint of a VpnProfile. */
public class Connection implements Serializable {
    private static final long serialVersionUID = 1L;
    public String mServerName;
    public String mServerPort;
    public boolean mUseUdp;
    public boolean mEnabled = true;
    public int mConnectTimeout;
}
