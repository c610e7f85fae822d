package com.fenlavan.tininet;

import com.fenlavan.fs.DSFile;
import com.fenlavan.system.ArrayUtils;
import com.fenlavan.system.CommitException;
import com.fenlavan.system.TINIOS;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;

/**
 * <code>TININet</code> provides access to the configuration
 * of the TINI network interfaces.  All access for setting or
 * retrieving network related options is provided in this one class.
 * <p>
 * TININet distinguishes between uncommited and commited network settings.
 * <blockquote><pre>
 *    if (getNetworkCommitState() == COMMITTED)
 *       ; //TINI is committed
 *    else
 *    {
 *       if (getNetworkCommitState() == UNCOMMITTED)
 *       {   //TINI is not committed
 *           commitNetworkState();
 *       }
 *       else //(getNetworkCommitState() == RESTORE_DISABLED)
 *           ;
 *    }
 * </pre></blockquote>
 */
public class TININet {
    // public networkCommitState values

    /** The network configuration is not committed. */
    public static final int UNCOMMITTED = 1;
    /** The network configuration is committed. */
    public static final int COMMITTED = 2;
    /** Restoring of the network configuration is disabled. */
    public static final int RESTORE_DISABLED = 3;

    /**
     * These are bits that can be set together in getEthernetStatus, so test them with a mask.
     */
    public static final int ETH_STATUS_LINK = 0x01;
    public static final int ETH_STATUS_TX = 0x02;
    public static final int ETH_STATUS_RX = 0x04;

    private static final String TININET_FILE = "/etc/.tininet";
    private static final String HOSTNAME = "HostName:";
    private static final String DOMAINNAME= "DomainName:";
    private static final String NOT_SET = "";
    private static String hostname = "TINI";
    private static String domainname = NOT_SET;
    private static boolean initialized = false;

    // type for use with native methods
    private static final int ETHERNET = 0;

    /**
     * Option codes for getSetGeneralNetworkOptionNative. ETHERNET (0) belongs to this set.
     */
    private static final int  PRI_DNS = 1;
    private static final int  SEC_DNS = 2;
    private static final int  DHCP_SERVER = 3;
    private static final int  PROXY_SERVER = 4;
    private static final int  MAILHOST = 5;
    private static final int  DNS_TIMEOUT = 6;
    private static final int  PROXY_PORT = 7;

    /**
     * Option codes for getSetNetworkOptionNative. They overlap numerically with the general codes,
     * so each must go to its own native method.
     */
    private static final int GATEWAY_IP = 0;
    private static final int MY_IP = 1;
    private static final int SUBNET_MASK = 2;

    /**
     * The lock guards only reading and writing the file, not the static fields.
     */
    private static final Object lock = new Object();
    /**
     * Six bytes, to cover the MAC address, the longest option checked.
     */
    private static final byte[] notset = {0, 0, 0, 0, 0, 0};

    /**
     * Retrieve a connection table for this connection
     *
     * @return the connection table
     */
    public static byte[] getConnectionTable()
    {
        return getConnectionTableNative();
    }

    private native static byte[] getConnectionTableNative();

    /**
     * Instructs the native network code to set the commit state of the
     * network settings.
     *
     * @return a status code, 0 on success
     */
    private native static int commitNetState(int commitFlag);

    /**
     * Commit the current network configuration.
     *
     * @throws CommitException if the configuration could not be committed
     */
    public static void commitNetworkState() throws CommitException
    {
        // Flag 0x55 is the same value that getNetworkCommitState reads back as COMMITTED.
        int retVal = commitNetState(0x55);
        switch(retVal)
        {
            // Status codes 1 to 4 get specific messages. Any other nonzero code throws a
            // CommitException with no message.
            case 0:
                return;
            case 1:
                throw new CommitException("Restore disabled");
            case 2:
                throw new CommitException("Network configuration has already been committed");
            case 3:
                throw new CommitException("Bad commit flag");
            case 4:
                throw new CommitException("Write failed");
            default:
                throw new CommitException();
        }
    }

    public native static void addInterfaceEntry(byte[] name, byte[] ip,
        byte[] subnetMask, byte[] gateway, byte data4, byte data5, int data6);

    public static byte[] createIPFromString(String fromThis)
    {
        // A null argument throws NullPointerException here, outside the try. An empty string gives
        // four zero bytes, which the getters report as unset.
        if(fromThis.equals(""))
            return new byte[4];

        byte[] toHere = null;
        try
        {
            int pos = 0;
            int oldPos = 0;
            int index = 0;
            while(pos != -1)
            {
                pos = fromThis.indexOf(".", oldPos);
                oldPos = pos + 1;
                if (pos != -1)
                    index++;
            }
            toHere = new byte[index+1];
            index = 0;
            pos = 0;
            oldPos=0;

            pos = fromThis.indexOf(".", oldPos);
            while (pos != -1)
            {
                toHere[index++] = (byte) Integer.parseInt(fromThis.substring(oldPos, pos));
                oldPos=pos+1;
                pos = fromThis.indexOf(".", oldPos);
            }
            // Each segment is cast to a byte, so "200" is stored as -56 and "300" as 44.
            toHere[index++] = (byte) Integer.parseInt(fromThis.substring(oldPos));
        }
        catch (NumberFormatException e)
        {
            // A segment that is not a number makes the whole address invalid, so no partly
            // filled array reaches a setter.
            throw new IllegalArgumentException("Not an IP address: " + fromThis);
        }
        return toHere;
    }

    public static String createIPString(byte[] fromThis)
    {
        String ip = String.valueOf(fromThis[0] & 0xff);
        for (int i = 1; i < fromThis.length; i++)
            ip = ip + "." +  ((fromThis[i] & 0xff));
        return ip;
    }

    /**
     * Disable future restores of the network configuration data when the
     * network configuration is uncommitted.
     */
    public static void disableNetworkRestore()
    {
        // Flag 0 is used here instead of 0x55. The status code is discarded, so a failure goes
        // unnoticed.
        commitNetState(0);
    }

    /**
     * Retrieve the arp table from the TINI.
     *
     * @return the arp table
     */
    public static byte[] getARPCacheTable()
    {
        // The size is asked for first, so the array passed to the native fill has exactly that
        // length.
        byte[] arpCache = new byte[getARPCacheSizeNative()];
        getARPCacheTableNative(arpCache);
        return arpCache;
    }

    private native static int getARPCacheSizeNative();
    private native static void getARPCacheTableNative(byte[] arpCache);

    /**
     * Query the default DHCP server
     *
     * @return the IP address of the default DHCP server
     */
    public static String getDHCPServerIP()
    {
        return getGeneralNetworkOptionString(DHCP_SERVER);
    }

    /**
     * Query the default DHCP server
     *
     * @param server array in which to write the IP address of the default
     *        DHCP server
     */
    public static void getDHCPServerIP(byte[] server)
    {
        getSetGeneralNetworkOptionNative(server, DHCP_SERVER, false);
    }

    /**
     * Returns the DNS timeout
     *
     * @return the current DNS timeout
     */
    public static int getDNSTimeout()
    {
        // The timeout travels as a four-byte int, unpacked by ArrayUtils.getInt.
        byte[] timeout = new byte[4];
        getSetGeneralNetworkOptionNative(timeout, DNS_TIMEOUT, false);
        return ArrayUtils.getInt(timeout, 0);
    }

    /**
     * Query the default domain name
     *
     * @return the domain name of the TINI, or the empty string "" if
     *         none is set
     */
    public static String getDomainname()
    {
    initialize(false);
        return domainname;
    }

    /**
     * Query the mac address on the default interface.
     *
     * @return the MAC address of the TINI
     */
    public static String getEthernetAddress()
    {
        byte[] mac = new byte[6];
        getSetGeneralNetworkOptionNative(mac, ETHERNET, false);

        if (optionNotSet(mac))
            return NOT_SET;

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 6; i++)
        {
            // Pad to two hex digits, so byte 0x0A prints as "0a" and not "a".
            if ((mac[i] & 0xFF) < 0x10)
                sb.append('0');
            sb.append(Integer.toHexString(mac[i] & 0xFF));
            if (i != 5)
                sb.append(':');
        }

        return sb.toString();
    }

    /**
     * Query the mac address on the default interface
     *
     * @param address array in which to write the MAC address of the TINI
     */
    public static void getEthernetAddress(byte[] address)
    {
        getSetGeneralNetworkOptionNative(address, ETHERNET, false);
    }

    /**
     * Returns the status of the Ethernet interface.
     * The bits -
     * <ul>
     * <li><code>ETH_STATUS_LINK 0x01</code> - link is up
     * <li><code>ETH_STATUS_TX   0x02</code> - frame is being transmitted
     * <li><code>ETH_STATUS_RX   0x04</code> - frame is being received
     * </ul>
     * describe the Ethernet status.
     *
     * @return status of the Ethernet interface
     */
    public native static int getEthernetStatus();

    /**
     * Query the gateway IP for the default interface.
     *
     * @return the default gateway IP address
     */
    public static String getGatewayIP()
    {
        return getNetworkOptionString(null, GATEWAY_IP);
    }

    /**
     * Query the gateway IP for a given interface.
     *
     * @param interfaceName the interface in question, such as "eth0".
     * @return the gateway IP address of the interface
     */
    public static String getGatewayIP(String interfaceName)
    {
        return getNetworkOptionString(interfaceName.getBytes(), GATEWAY_IP);
    }

    /**
     * Query the gateway IP for a given interface.
     *
     * @param interfaceName the interface in question, such as "eth0".
     * @param buf array in which to write the gateway IP address
     */
    public static void getGatewayIP(String interfaceName, byte[] buf)
    {
        getSetNetworkOptionNative(interfaceName.getBytes(), buf,
                                  GATEWAY_IP, false);
    }

    /**
     * Query the gateway IP for the default interface.
     *
     * @param buf array in which to write the default gateway IP address
     */
    public static void getGatewayIP(byte[] buf)
    {
        getSetNetworkOptionNative(null, buf, GATEWAY_IP, false);
    }

    private static String getGeneralNetworkOptionString(int option)
    {
        byte[] addr = new byte[4];
        getSetGeneralNetworkOptionNative(addr, option, false);
        if (optionNotSet(addr))
            return "";
        return createIPString(addr);
    }

    /**
     * Query the hostname
     *
     * @return the hostname of the TINI
     */
    public static String getHostname()
    {
    initialize(false);
        return hostname;
    }

    /**
     * Query the IP address for the default interface.
     *
     * @return the IP address
     */
    public static String getIPAddress()
    {
        return getNetworkOptionString(null, MY_IP);
    }

    /**
     * Query the IP address for a given interface
     *
     * @param interfaceName the interface in question, such as "eth0"
     */
    public static String getIPAddress(String interfaceName)
    {
        return getNetworkOptionString(interfaceName.getBytes(), MY_IP);
    }

    /**
     * Query the IP address for a given interface
     *
     * @param interfaceName the interface in question, such as "eth0"
     * @param addr array in which to write the IP address
     */
    public static void getIPAddress(String interfaceName, byte[] addr)
    {
        getSetNetworkOptionNative(interfaceName.getBytes(), addr, MY_IP, false);
    }

    /**
     * Query the IP address for the default interface
     *
     * @param addr array in which to write the IP address
     */
    public static void getIPAddress(byte[] addr)
    {
        getSetNetworkOptionNative(null, addr, MY_IP, false);
    }

    /**
     * Retrieves the interface list entry at the specified index into the
     * <code>info</code> array.
     *
     * @return <code>false</code> if no entry was found
     */
    public native static boolean getInterfaceInfo(int index, byte[] info);

    /**
     * @return the mail host of the TINI
     */
    public static String getMailhost()
    {
        return getGeneralNetworkOptionString(MAILHOST);
    }

    private native static int getNetCommitState();

    /**
     * Returns the state of the setting of the TINI network configuration.
     * The return values can be UNCOMMITTED, COMMITTED or RESTORE_DISABLED.
     *
     * @return the state of the network configuration
     */
    public static int getNetworkCommitState()
    {
        // Any raw state other than 0x55 or 0xff is reported as RESTORE_DISABLED.
        switch(getNetCommitState())
        {
            case 0x55:
                return COMMITTED;

            case 0xff:
                return UNCOMMITTED;

            default:
                break;
        }
        return RESTORE_DISABLED;
    }

    private static String getNetworkOptionString(byte[] name, int option)
    {
        byte[] addr = new byte[4];
        getSetNetworkOptionNative(name, addr, option, false);
        if (optionNotSet(addr))
            return "";
        return createIPString(addr);
    }

    /**
     * Query the primary DNS IP
     *
     * @return the primary DNS IP
     */
    public static String getPrimaryDNS()
    {
        return getGeneralNetworkOptionString(PRI_DNS);
    }

    /**
     * Query an HTTP proxy port if one is present.
     *
     * @return the proxy port
     */
    public static int getProxyPort()
    {
        byte[] data = new byte[4];
        getSetGeneralNetworkOptionNative(data, PROXY_PORT, false);
        return ArrayUtils.getInt(data, 0);
    }

    /**
     * Query the default HTTP proxy server.
     *
     * @return the HTTP proxy server
     */
    public static String getProxyServer()
    {
        return getGeneralNetworkOptionString(PROXY_SERVER);
    }

    /**
     * Query the secondary DNS IP
     *
     * @return the secondary DNS IP
     */
    public static String getSecondaryDNS()
    {
        return getGeneralNetworkOptionString(SEC_DNS);
    }

    /**
     * Native method that does all the work for getting and setting general
     * network options such as the ethernet address, DNS, DHCP server etc.
     *
     * @param  barr        byte array holding the option value
     * @param  option      option to get or set
     * @param  set         true for set,  false for get operation
     */
    private native static void getSetGeneralNetworkOptionNative(byte[] barr,
        int option, boolean set);

    /**
     * Native method that does all the work for getting and setting the
     * TCP/IP interface IP address, gateway and subnet mask.
     *
     * @param  name           name of the TCP/IP interface to configure,
     *                        null for default interface
     * @param  data           byte array holding the option value
     * @param option          option to get or set
     * @param  set            true for set,  false for get operation
     */
    private native static void getSetNetworkOptionNative(byte[] name, byte[] data,
                                                      int option, boolean set);

    /**
     * Query the subnet mask for the default interface
     *
     * @return the subnet mask of the default TCP/IP interface
     */
    public static String getSubnetMask()
    {
        return getNetworkOptionString(null, SUBNET_MASK);
    }

    /**
     * @param interfaceName the TCP/IP interface in question, such as "eth0"
     * @return the subnet mask of the specified TCP/IP interface
     */
    public static String getSubnetMask(String interfaceName)
    {
        return getNetworkOptionString(interfaceName.getBytes(), SUBNET_MASK);
    }

    /**
     * Query the subnet mask for a given interface
     *
     * @param interfaceName the TCP/IP interface in question, such as "eth0"
     * @param buf array in which to write the subnet mask
     */
    public static void getSubnetMask(String interfaceName, byte[] buf)
    {
        // Only this overload accepts a null name, using "eth0" in its place. The other overloads
        // call getBytes on the name directly and throw on null.
        getSetNetworkOptionNative((interfaceName != null ? interfaceName : "eth0").getBytes(),
                                  buf, SUBNET_MASK, false);
    }

    /**
     * Query the subnet mask for the default interface
     *
     * @param buf array in which to write subnet mask
     */
    public static void getSubnetMask(byte[] buf)
    {
        getSetNetworkOptionNative(null, buf, SUBNET_MASK, false);
    }

    /**
     * Read the hostname and domain name from the configuration file, or
     * create the file if it does not exist yet.
     *
     * @param force reread the file even if it was already read
     */
    private static void initialize(boolean force)
    {
        // The file is read once. Later calls return at once unless force is set, as update does.
        if(initialized && !force)
            return;

        DSFile tininet = new DSFile(TININET_FILE);
        if(tininet.exists())
        {
            synchronized(lock)
            {
                DataInputStream tininetIn = null;
                try
                {
                    tininetIn = new DataInputStream(new BufferedInputStream(new FileInputStream(tininet)));
                    String line = null;
                    while((line = tininetIn.readLine()) != null)
                    {
                        if(line.startsWith(HOSTNAME))
                        {
                            // 9 is the length of "HostName:", so only the value after the prefix
                            // is kept. Lines matching neither prefix are ignored.
                            hostname = line.substring(9);
                            continue;
                        }
                        if(line.startsWith(DOMAINNAME))
                            domainname = line.substring(11);
                    }
                    tininetIn.close();
                }
                catch(FileNotFoundException e)
                {
                    // initialized stays false, so the next call reads the file again. Values read
                    // before the failure are kept.
                    return;
                }
                catch(IOException e)
                {
                    try
                    {
                        tininetIn.close();
                    }
                    catch(IOException closing) {}
                    return;
                }
            }
        }
        else
            writeDataFile();

        // This is set even when writeDataFile fails, because its result is ignored.
        initialized = true;
    }

    private static boolean optionNotSet(byte[] checkThis)
    {
        // Only the first checkThis.length bytes are compared, so one six-byte table serves both
        // 4-byte addresses and the 6-byte MAC. An all-zero result is reported as unset.
        return ArrayUtils.arrayComp(notset, 0, checkThis, 0, checkThis.length);
    }

    /**
     * This function removes an entry from the interface lists.
     * @param name the name of the interface to remove.
     */
    public native static void removeInterfaceEntry(byte[] name);

    /**
     * Set the TINI DHCP server's IP address
     *
     * @param dhcpServer the specified DHCP server's IP address
     *
     * @return true if the operation was successful, otherwise false
     */
    public static boolean setDHCPServerIP(String dhcpServer)
    {
	if(!checkAccessRights())
	    return false;

	try
	{
	    // A null server throws inside the try and returns false.
	    getSetGeneralNetworkOptionNative(createIPFromString(dhcpServer),
					     DHCP_SERVER, true);
	    return true;
	}
	catch (Exception e) {}

	return false;
    }

    /**
     * Sets the DNS timeout
     *
     * @param dnsTimeout the new timeout for DNS requests
     *
     * @return true if the operation was successful, otherwise false
     */
    public static boolean setDNSTimeout(int dnsTimeout)
    {
	if(!checkAccessRights())
	    return false;

        byte[] timeout = new byte[4];
        try
        {
            ArrayUtils.setInt(timeout, 0, dnsTimeout);
            getSetGeneralNetworkOptionNative(timeout, DNS_TIMEOUT, true);
            return true;
        }
        catch (Exception e)
        {
        }

        return false;
    }

    /**
     * Set the default interface for gateway etc.
     * @param interfaceName the name of the new default interface, such as
     * "eth0"
     * @return true if the operation's successful, otherwise false
     */
    private static boolean setDefaultInterface(String interfaceName)
    {
        // Any exception, such as one from a null name, gives false. The native boolean result is
        // discarded, so true only means nothing was thrown.
        try
        {
            setDefaultInterface(interfaceName.getBytes());
            return true;
        }
        catch (Exception e)
        {
        }
        return false;
    }

    public native static boolean setDefaultInterface(byte[] data);

    /**
     * Set the new domain name.
     *
     * @param domain the specified new domain name
     *
     * @return true if the operation was successful, otherwise false
     */
    public static boolean setDomainname(String domain)
    {
    // Load the file first, so that writeDataFile, which rewrites both lines, keeps the stored
    // domain name instead of writing the default hostname over it.
    initialize(false);

	if(!checkAccessRights())
	    return false;

	domainname = domain;
	return writeDataFile();
    }

    /**
     * Set the default gateway IP for the default interface
     *
     * @param gatewayIP the specified gateway IP address
     *
     * @return true if the operation was successful, otherwise false
     */
    public static boolean setGatewayIP(String gatewayIP)
    {
        return setNetworkOption(null, createIPFromString(gatewayIP), GATEWAY_IP);
    }

    /**
     * Set the default gateway IP for a given interface
     *
     * @param interfaceName the TCP/IP interface, such as "eth0"
     * @param gatewayIP the specified gateway IP address
     *
     * @return true if the operation was successful, otherwise false
     */
    public static boolean setGatewayIP(String interfaceName, String gatewayIP)
    {
        return setNetworkOption(interfaceName.getBytes(),
                                createIPFromString(gatewayIP), GATEWAY_IP);
    }

    /**
     * Set the gateway IP for a given interface
     *
     * @param interfaceName the TCP/IP interface, such as "eth0"
     * @param gatewayIP array where the specified gateway IP address is located
     *
     * @return true if the operation was successful, otherwise false
     */
    public static boolean setGatewayIP(String interfaceName, byte[] gatewayIP)
    {
        return setNetworkOption(interfaceName.getBytes(), gatewayIP, GATEWAY_IP);
    }

    /**
     * Set the default gateway IP
     *
     * @param gatewayIP array where the specified gateway IP address is located
     *
     * @return true if the operation was successful, otherwise false
     */
    public static boolean setGatewayIP(byte[] gatewayIP)
    {
        return setNetworkOption(null, gatewayIP, GATEWAY_IP);
    }

    /**
     * Set the new hostname
     *
     * @param host the specified hostname to set
     *
     * @return true if the operation was successful, otherwise false
     */
    public static boolean setHostname(String host)
    {
    // Load the file first, so that writeDataFile, which rewrites both lines, keeps the stored
    // hostname instead of writing the default domain name over it.
    initialize(false);

	if(!checkAccessRights())
	    return false;

	hostname = host;
	return writeDataFile();
    }

    /**
     * Set the IP address for the default interface
     *
     * @param localIP the IP string of the local ethernet interface
     * @return true if the operation was successful, otherwise false
     */
    public static boolean setIPAddress(String localIP)
    {
        return setNetworkOption(null, createIPFromString(localIP), MY_IP);
    }

    /**
     * Set the IP address for a given interface
     *
     * @param interfaceName the TCP/IP interface, such as "eth0"
     * @param localIP the IP address string
     *
     * @return true if the operation was successful, otherwise false
     */
    public static boolean setIPAddress(String interfaceName, String localIP)
    {
        return setNetworkOption(interfaceName.getBytes(),
                                createIPFromString(localIP), MY_IP);
    }

    /**
     * Set the IP address for a given interface
     *
     * @param interfaceName the TCP/IP interface, such as "eth0"
     * @param localIP the array where the IP address is located
     *
     * @return true if the operation was successful, otherwise false
     */
    public static boolean setIPAddress(String interfaceName, byte[] localIP)
    {
        return setNetworkOption(interfaceName.getBytes(), localIP, MY_IP);
    }

    /**
     * Set the IP address for the default interface
     *
     * @param localIP the array where the IP address is located
     *
     * @return true if the operation was successful, otherwise false
     */
    public static boolean setIPAddress(byte[] localIP)
    {
        return setNetworkOption(null, localIP, MY_IP);
    }

    public static boolean setMailhost(String mailhost)
    {
    	if(!checkAccessRights())
            return false;

    	try
    	{
            // The mail host goes through InetAddress.getByName, so host names are resolved. Any
            // exception, including one from a failed lookup, returns false.
            getSetGeneralNetworkOptionNative(InetAddress.getByName(mailhost).getAddress(),
    	                                                            MAILHOST, true);
            return true;
    	}
    	catch (Exception e)
    	{}
    	return false;
    }

    private static boolean setNetworkOption(byte[] interfaceName, byte[] value, int option)
    {
        // The access check runs first, so nothing is changed when it fails. A null interface name
        // selects the default interface.
        if(!checkAccessRights())
            return false;

        try
        {
            getSetNetworkOptionNative(interfaceName, value, option, true);
            return true;
        }
        catch (Exception e) {}
        return false;
    }

    /**
     * Set several network options at once.
     *
     * @param dhcp the IP of the DHCP server
     * @param ip the IP to set
     * @param gateway the gateway
     * @param subnet the subnet
     * @param dns1 the IP of the primary DNS server
     * @param dns2 the IP of the secondary DNS server
     * @param domain the domain name, may be null to keep the current one
     * @param mailhost the mail host
     *
     * @return true if the operation was successful, otherwise false
     */
    public static boolean setOptions(byte[] dhcp, byte[] ip,
                                     byte[] gateway, byte[] subnet,
                                     byte[] dns1, byte[] dns2,
                                     byte[] domain, byte[] mailhost)
    {
        // Load the file first, so that writeDataFile keeps the stored hostname when it rewrites
        // both lines.
        initialize(false);

        if(!checkAccessRights())
            return false;

        try
        {
            // The per-interface options always go to "eth0", whatever the default interface is.
            getSetGeneralNetworkOptionNative(dhcp, DHCP_SERVER, true);

            getSetNetworkOptionNative("eth0".getBytes(), ip, MY_IP, true);
            getSetNetworkOptionNative("eth0".getBytes(), gateway, GATEWAY_IP, true);

            getSetNetworkOptionNative("eth0".getBytes(), subnet, SUBNET_MASK, true);

            //set the dns server ip addresses
            getSetGeneralNetworkOptionNative(dns1, PRI_DNS, true);
            getSetGeneralNetworkOptionNative(dns2, SEC_DNS, true);
            // setMailhost does its own access check and swallows its own failures, so a bad mail
            // host does not make this return false. A null mailhost throws here and is caught.
            // Options set before a failure stay set.
            setMailhost(createIPString(mailhost));
        }
        catch (Exception e)
        {
            return false;
        }

        // The domain name is changed only after all the native settings succeed. A null domain
        // keeps the current one.
        if(domain != null)
            domainname = new String(domain);

        return writeDataFile();
    }

    /**
     * Set the primary DNS IP for the default interface.
     *
     * @param primaryDNS the primary DNS IP String
     *
     * @return true if the operation was successful, otherwise false
     */
    public static boolean setPrimaryDNS(String primaryDNS)
    {
        if(!checkAccessRights())
            return false;

        try
        {
            getSetGeneralNetworkOptionNative(createIPFromString(primaryDNS), PRI_DNS, true);
            return true;
        }
        catch (Exception e) {}
        return false;
    }

    /**
     * Set the HTTP proxy port.
     *
     * @param proxyPort the new HTTP proxy port
     *
     * @return true if the operation was successful, otherwise false
     */
    public static boolean setProxyPort(int proxyPort)
    {
	if(!checkAccessRights())
	    return false;

        // The port is packed into four bytes with ArrayUtils.setInt, the same layout getProxyPort
        // reads back.
        byte[] data = new byte[4];
        try
        {
            ArrayUtils.setInt(data, 0, proxyPort);
            getSetGeneralNetworkOptionNative(data, PROXY_PORT, true);
            return true;
        }
        catch (Exception e) {}
        return false;
    }

    /**
     * Set the HTTP proxy server
     *
     * @param proxyServer the new HTTP proxy server
     *
     * @return true if the operation was successful, otherwise false
     */
    public static boolean setProxyServer(String proxyServer)
    {
        if(!checkAccessRights())
            return false;

        if(proxyServer == null|| proxyServer.length() == 0)
            proxyServer = "0.0.0.0";

        try
        {
            // InetAddress.getByName accepts host names as well as dotted addresses, so this may do
            // a name lookup. createIPFromString does no lookup.
            getSetGeneralNetworkOptionNative(InetAddress.getByName(proxyServer).getAddress(),
					     PROXY_SERVER, true);
            return true;
        }
        catch (Exception e) {}
        return false;
    }

    /**
     * Set the secondary DNS IP for the default interface
     *
     * @param secondDNS the secondary DNS IP, if available
     *
     * @return true if the operation was successful, otherwise false
     */
    public static boolean setSecondaryDNS(String secondDNS)
    {
	if(!checkAccessRights())
	    return false;

	try
	{
	    getSetGeneralNetworkOptionNative(createIPFromString(secondDNS),
					     SEC_DNS, true);
	    return true;
	}
	catch (Exception e) {}

	return false;
    }

    /**
     * Set the subnet mask for the default interface
     *
     * @param subnetMask the subnet mask to set
     *
     * @return true if the operation was successful, otherwise false
     */
    public static boolean setSubnetMask(String subnetMask)
    {
        return setNetworkOption(null, createIPFromString(subnetMask), SUBNET_MASK);
    }

    /**
     * Set the subnet mask for a given interface
     *
     * @param interfaceName the TCP/IP interface, such as "eth0"
     * @param subnetMask the subnet mask to set
     *
     * @return true if the operation was successful, otherwise false
     */
    public static boolean setSubnetMask(String interfaceName, String subnetMask)
    {
        return setNetworkOption(interfaceName.getBytes(),
                                createIPFromString(subnetMask), SUBNET_MASK);
    }

    /**
     * Set the subnet mask for a given interface
     *
     * @param interfaceName the TCP/IP interface, such as "eth0"
     * @param subnetMask the array where the subnet mask is located
     *
     * @return true if the operation was successful, otherwise false
     */
    public static boolean setSubnetMask(String interfaceName, byte[] subnetMask)
    {
        return setNetworkOption(interfaceName.getBytes(), subnetMask, SUBNET_MASK);
    }

    /**
     * Set the subnet mask for the default interface
     *
     * @param subnetMask the subnet mask to set
     *
     * @return true if the operation was successful, otherwise false
     */
    public static boolean setSubnetMask(byte[] subnetMask)
    {
        return setNetworkOption(null, subnetMask, SUBNET_MASK);
    }

    /**
     * Reread the settings from the network configuration file
     */
    public static void update()
    {
    initialize(true);
    }

    private static boolean writeDataFile()
    {
        try
        {
	    //try to create the /etc directory (just in case; it has already
	    //been created by now, generally)
	    DSFile etc = new DSFile("/etc");
	    // /etc is created, and its permissions set, only when it is missing.
	    if(!etc.exists())
	    {
		etc.mkdir();
		etc.setOtherPermissions(5);
	    }

	    // The lock is shared with initialize, so a read of the file and a rewrite of it never
	    // interleave. The whole file is rewritten with only the two known lines.
	    synchronized(lock)
	    {
		DSFile tininet = new DSFile(TININET_FILE);
                FileOutputStream tininetStream = new FileOutputStream(tininet);

                PrintStream tininetOut = new PrintStream(new BufferedOutputStream(tininetStream));
		// The prefixes written here must match those that initialize parses.
		tininetOut.println(HOSTNAME + hostname);
		tininetOut.println(DOMAINNAME + domainname);
		tininetOut.close();

		tininet.setOtherPermissions(4);
	    }
        }
	catch(IOException e)
	{
            // Only IOException is reported as failure.
            return false;
        }

        return true;
    }

    /**
     * Ensures that the code which needs TINI admin rights is run only if the
     * current user is an administrator.
     *
     * @return true if the current user has admin rights, false otherwise
     */
    private static boolean checkAccessRights()
    {
	return TINIOS.isCurrentUserAdmin();
    }
}
