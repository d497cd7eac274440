/*
 * Immutable holder of a module's network settings. It keeps the IP, MAC, subnet and gateway as the
 * strings it was given, plus a port number, and each getter returns its constructor argument
 * unchanged.
 */
package com.norrilin;

/** Network settings of a module. */
public class ReaderIpInfo
{
    private final String ip;
    private final String mac;
    private final String subnet;
    private final String gateway;
    private final int port;

    public ReaderIpInfo(String ip, String mac, String subnet, String gateway, int port)
    {
        this.ip = ip;
        this.mac = mac;
        this.subnet = subnet;
        this.gateway = gateway;
        this.port = port;
    }

    public String IP() { return ip; }

    public String Mac() { return mac; }

    public String Subnet() { return subnet; }

    public String GateWay() { return gateway; }

    public int Port() { return port; }
}
