package com.fenlavan.tininet.dhcp;

/**
 * Receives the lease events of a DHCPClient.
 */
public interface DHCPListener
{
    /** An IP address was leased. */
    public void ipLeased();

    /** The lease was renewed. */
    public void ipRenewed();

    /** The lease was lost. */
    public void ipLost();

    /**
     * An error occurred.
     *
     * @param message the description of the error
     */
    public void ipError(String message);
}
