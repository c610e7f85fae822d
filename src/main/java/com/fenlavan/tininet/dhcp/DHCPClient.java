/*
 * Obtains and keeps an IPv4 address lease over DHCP on its own thread. run loops over an integer
 * state, calls one handler per state and stores the number that handler returns as the next state.
 * The handlers share the 548-byte outgoing buffer data and its write position index, so later
 * states resend or extend a message an earlier state built. They also share the lease fields ip,
 * ServerIP, T1 and T2, and the counters count and retries. Replies are matched to requests by
 * comparing bytes 4 to 7, the transaction id, and are decoded by scanning their option list.
 * stopDHCPThread ends the loop, sends a release and clears the native running flag that both
 * constructors check and set.
 */
package com.fenlavan.tininet.dhcp;

import com.fenlavan.system.ArrayUtils;
import com.fenlavan.tininet.TININet;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.Vector;

/**  This is the DHCP client. It runs the DHCP state machine in its
 *   own thread and reports lease events to the registered
 *   DHCPListeners.
 */

public class DHCPClient extends Thread {

    /**
     * state is the next handler for run: 1 init, 2 selecting, 3 requesting, 4 bound, 5 renewing, 6
     * rebinding, 7 init-reboot, 8 rebooting, and -1, which run turns into a fresh start at 1 with
     * both counters cleared. retries counts selecting timeouts and is limited by init; count is
     * the failure counter the other states check.
     */
    int state, retries, count;
    /**
     * T1 is kept in seconds relative to the reply and is slept by bound; T2 is turned into an
     * absolute System.currentTimeMillis deadline that renewing compares against.
     */
    long T1, T2;
    /**
     * data is built once per negotiation and then patched in place; bound, renewing and requesting
     * resend it as it stands, so its options carry over from state to state.
     */
    byte[] ip= new byte[4], ServerIP = new byte[4], data = new byte[548];
    /**
     * index points one past the 0xFF end option written by buildBasicMsg; callers step it back by
     * one to overwrite that marker with extra options and a new end.
     */
    short index;
    /**
     * resend is set after a receive timeout so that the next pass of requesting or renewing sends
     * the stored request again before waiting.
     */
    boolean dhcprun = true, resend = false;
    /**
     * lock is static, so every instance serializes its socket close-and-reopen through the same
     * monitor.
     */
    static Object lock = new Object();
    /**
     * Where the broadcasts go: the "dhcp.broadcast" system property, 255.255.255.255 unless set.
     */
    static String broadcastAddress = System.getProperty("dhcp.broadcast", "255.255.255.255");

    DatagramSocket sock;
    Vector dhcpListeners = new Vector(3);

    /**
     * Constructor.  Must provide a DHCP listener object to be notified
     * of lease events.
     *
     * @param DL a <code>DHCPListener</code> object
     */
    public DHCPClient(DHCPListener DL) throws IllegalStateException
    {
	// A client is refused while the native running flag is true; that flag is set below and
	// cleared in stopDHCPThread.
	if (isDHCPRunningNative()) {
	    throw new IllegalStateException("DHCP is already running.");
	}

	try {
	    if (sock == null)
		sock = new DatagramSocket(68);
	    
	    state = 1; 
	    
	    dhcpListeners.addElement(DL);
	    
	    setDHCPRunningNative(true);
	} catch(SocketException e)
	{
	    throw new IllegalStateException(toString(0));
	}
    }

    /**
     * Constructor that starts by asking the given server for the given
     * local IP address.  If either array is null, the client starts a
     * full DHCP negotiation instead.
     *
     * @param DL a <code>DHCPListener</code> object
     * @param serverIP a 4 byte array containing the server IP address
     * @param localIP a 4 byte array containing the local IP address
     */
    public DHCPClient(DHCPListener DL, byte[] serverIP, byte[] localIP) throws IllegalStateException
    {
        if (isDHCPRunningNative()) {
	    throw new IllegalStateException("DHCP is already running.");
	}
        try {
            // When both addresses are given, the first four bytes of each are copied and the
            // client starts at state 7, asking that server to confirm the address instead of
            // discovering a new one.
            if(serverIP != null && localIP != null) {
                System.arraycopy(serverIP,0,ServerIP,0,4);
                System.arraycopy(localIP,0,ip,0,4);
                state = 7;
            }
	    else {
                state = 1;
		notifyListenersIPLost();
	    }
            if(sock == null)
                sock = new DatagramSocket(68);
	    
            dhcpListeners.addElement(DL);
	    setDHCPRunningNative(true);
        } catch(SocketException e) {
	    throw new IllegalStateException(toString(0));
	}   
    }

    public void addDHCPListener(DHCPListener newListener) {
	dhcpListeners.addElement(newListener);
    }  
    

    /**
     * Sleeps a random number of whole seconds that grows with bcount. The low six bits of a random
     * int (0 to 63) are reduced modulo bcount*7 when bcount&7 is 1 to 3, giving 0-6, 0-13 or 0-20
     * s. For 4 to 7 they are reduced modulo 60 and raised to at least 40, giving 40-79 s; for
     * example bcount 5 and a random 25 gives 25+40 = 65 s. An interrupt ends the sleep silently.
     */
    private void backOff(int bcount) {
	try 
	{
	    int timeout = new Random().nextInt();
	    timeout &= 0x3F;
	    bcount &= 7;
	    if(bcount < 4)
		timeout %= (bcount * 7);
	    else {
		timeout %= 60;
		if(timeout < 40)
		    timeout += 40;
	    }
	    sleep(timeout * 1000);
       	}
	catch(InterruptedException e){}
    }


    /**
     * Waits T1 seconds, then sends the stored request straight to the server and moves to
     * renewing. The socket is closed and recreated under the lock that stopDHCPThread also takes,
     * so the two do not interleave their socket replacement.
     */
    private int bound() {
	try {
	    synchronized(lock) {
		sock.close();
	    }
	    retries = 0;
	    count = 0;
	    sleep(T1*1000);
	    T1 = 0;
	    synchronized(lock) {

		sock = new DatagramSocket(68);
		// Byte 242 holds the value of the message-type option, so this turns the stored message
		// into a request while keeping its transaction id and any requested-address and server
		// options added earlier.
		data[242] = 3;
		String serverIPS = TININet.createIPString(ServerIP);
		DatagramPacket dp = new DatagramPacket(data,data.length, 
					    InetAddress.getByName(serverIPS),67);
		sock.send(dp);
		return 5;
	    }
	} catch(InterruptedException e) {
	    // An interrupted sleep returns to bound with T1 cleared, so the next pass sends at once
	    // unless run has been told to stop.
	    T1 = 0;
	    return 4;
	} catch(IOException e)
	{
	    notifyListenersIPError(toString(10));
	    return -1;
	}
    }


    private void buildBasicMsg(int type) {
	byte data[] = this.data;
	index = 0;
	byte[] temp = new byte[6];
	String hostname = TININet.getHostname();
	int len = hostname.length();
	
	data[index++] = (byte)1;
	data[index++] = (byte)1;
	data[index++] = (byte)6;
	data[index++] = (byte)0;
	
	TININet.getEthernetAddress(temp);

	// The transaction id is the last four bytes of the Ethernet address, so every message from
	// this host carries the same id and replies are matched on it.
	System.arraycopy(temp,2,data,index,4);
	index += 4;

	ArrayUtils.arrayFill(data,index,index+20,(byte)0);
	// The twenty zero bytes cover seconds, flags and four address fields; the 0x80 sets the
	// broadcast bit in the high flags byte.
	data[index+2] = (byte)0x80;

	index += 20;
	System.arraycopy(temp,0,data,index,6);

	index += 6;

	// The 202 zero bytes pad the hardware address field and the server-name and file areas,
	// leaving index at 236.
	ArrayUtils.arrayFill(data,index,index+202,(byte)0);

	index += 202;

	// The magic cookie fills bytes 236-239, and the message-type option fills 240-242, so
	// data[242] is the type byte that bound and selecting patch.
	data[index++] = (byte)0x63;
	data[index++] = (byte)0x82;
	data[index++] = (byte)0x53;
	data[index++] = (byte)0x63;
	data[index++] = (byte)0x35;
	data[index++] = (byte)0x01;
	data[index++] = (byte)type;
	// A release (type 7) carries no hostname or parameter request list.
	if(type != 7) {
	    data[index++] = (byte)12;
	    data[index++] = (byte)len;
	    System.arraycopy(hostname.getBytes(),0,data,index,len);

	    index += len;


	    // The parameter request list asks for options 1, 3, 69, 6 and 15, the ones getOpts decodes
	    // besides the timers and server identifier.
	    data[index++] = (byte)55;
	    data[index++] = (byte)5;
	    data[index++] = (byte)1;
	    data[index++] = (byte)3;
	    data[index++] = (byte)69;
	    data[index++] = (byte)6;
	    data[index++] = (byte)0x0F;
	}
	
	data[index++] = (byte)0xFF;
    }



/******* DHCP message parsing routines *****************************/



    private byte[] getOpts(byte[] recvdata, byte[] gateway,byte[] netmask,
			      byte[] dns1, byte[] dns2, byte[] mailhost) 
    {   
	// Scanning begins at 243, past the cookie and a three-byte option at 240. Each option is tag,
	// length, value, and the loop stops at the 0xFF end tag or when a length would run past the
	// buffer. Addresses go into the caller's four-byte arrays and the server identifier goes into
	// ServerIP. The domain name is returned, or null if absent.
	int i = 243;
	long lease = 0;
	byte[] domain = null;
	// Timers of an earlier reply are dropped, so this reply's own or derived ones are converted.
	T2 = 0;
	T1 = 0;
	while(i + 1 < recvdata.length && recvdata[i] != -1)
	{
	    int len = recvdata[i+1] & 0xFF;
	    if(i + 2 + len > recvdata.length)
		break;
	    switch(recvdata[i])
	    {
	    case 1:
		if(len >= 4)
		    System.arraycopy(recvdata,i+2,netmask, 0, 4);
		break;
	    case 3:
		if(len >= 4)
		    System.arraycopy(recvdata,i+2,gateway, 0, 4);
		break;
	    case 6:
		if(len >= 4)
		    System.arraycopy(recvdata,i+2,dns1,0,4);
		if(len > 4)
		    System.arraycopy(recvdata,i+6,dns2,0,4);
		break;
	     // Domain name
	    case 15:
		domain = new byte[len];
		System.arraycopy(recvdata,i+2,domain,0,len);
		break;
	    case 51:
	    case 58:
	    case 59:
		if(len < 4)
		    break;
		// The four value bytes are read big-endian, so 00 00 0E 10 gives 3600; timers are then
		// masked to 31 bits.
		long temp = 0;
		for(int j = 0; j < 4; j++)
		    temp = (recvdata[i+j+2] & 0xFF) 
			<< (8 * (3-j)) | temp;
		if(recvdata[i] == 51)
		    lease = temp;
		else {
		     temp = temp & 0x7fffffff;
		     if(recvdata[i] == 58)
			 T1 = temp;
		     else
			 T2 = temp;
		}
		break;
	    case 54: // Server identifier
		if(len >= 4)
		    System.arraycopy(recvdata,i+2,ServerIP,0,4);
		break;
	     // SMTP Servers
            case 69:
		// At most mailhost.length bytes are copied, so with the four-byte arrays the callers pass,
		// only the first SMTP server is kept.
		System.arraycopy(recvdata,i+2,mailhost,0,Math.min(len, mailhost.length));
		break;
	    default:
		break;
	    }
	    i += (len + 2);
	}

	// Missing timers are derived from the lease time; a lease of 3600 s gives T1 = 1800 and
	// T2 = 3150.
	if(T1 == 0 || T2 == 0)
	{
	    if(lease > 0)
	    {
		T1 = (lease/2) & 0x7fffffff;
		T2 = (lease * 875/1000) & 0x7fffffff;
	    }
	}
	// Only T2 becomes absolute; T1 stays in relative seconds for bound. T2 = 3150 at time t gives
	// t + 3,150,000 ms.
	if(T2 > 0)
	    T2 = System.currentTimeMillis() + (T2*1000);
	return domain;
    }

    /**
     * Clears the timers, waits a random 0-6 s, then broadcasts a discover and moves to selecting.
     * retries grows only when selecting times out, so five such rounds end here with state -1.
     */
    private int init() {
	T2 = 0;
	T1 = 0;
	backOff(1);
	if(retries >= 5) {
	    notifyListenersIPError(toString(1));
	    return -1;
	}
	else {
	    try {
		buildBasicMsg(1);
		DatagramPacket dp = new DatagramPacket(data,data.length,
				       InetAddress.getByName(broadcastAddress),67);
		sock.send(dp);
		return 2;
	    } catch(UnknownHostException e) 
	    {
		notifyListenersIPError(toString(9));
		return -1;
	    } catch(InterruptedIOException e)
	    {
		return 1;
	    } catch(IOException e)
	    {
		notifyListenersIPError(toString(10));
		return -1;
	    }
        }
    }


    /**
     * Asks the stored server for the stored address: the end marker is replaced by option 50
     * carrying ip and a new end, and the answer is awaited in rebooting.
     */
    private int initReboot() {
        backOff(1);
        try {
            buildBasicMsg(3);
            index--;
            data[index++] = (byte)50;
            data[index++] = (byte)4;
            System.arraycopy(ip,0,data,index,4);
            index += 4;
            data[index++] = (byte)0xff;
            String serverIPS = TININet.createIPString(ServerIP);
            DatagramPacket dp = new DatagramPacket(data,data.length, 
                                        InetAddress.getByName(serverIPS),67);
            sock.send(dp);
            return 8;
        } catch(UnknownHostException e)
        {
	    notifyListenersIPError(toString(9));
            return -1;
        } catch(IOException e)
        {
            notifyListenersIPError(toString(10));
            return -1;
        }
    }

    private static native boolean isDHCPRunningNative(); 

    /**
     * Walks the options from byte 240 for tag 53 and returns its one-byte value (callers test 2
     * offer, 5 acknowledge, 6 negative acknowledge). It returns -1 if the list ends, overruns the
     * buffer or the option is empty.
     */
    private int messageType(byte[] recvdata) {
	int i = 240;
	while(i + 1 < recvdata.length && recvdata[i] != -1)
	{
	    int len = recvdata[i+1] & 0xFF;
	    if(i + 2 + len > recvdata.length)
		break;
	    if(recvdata[i] == 53)
		return (len >= 1) ? recvdata[i+2] : -1;
	    i += len+2;
	}
	return -1;
    }

    /**
     * Listeners are called in the order they were added, on the client thread.
     */
    private void notifyListenersIPError(String message) {
	for (int i = 0; i < dhcpListeners.size(); i ++) {
	    ((DHCPListener)dhcpListeners.elementAt(i)).ipError(message);
	}
    }
    
    private void notifyListenersIPLeased() {
	for (int i = 0; i < dhcpListeners.size(); i ++) {
	    ((DHCPListener)dhcpListeners.elementAt(i)).ipLeased();
	}
    }

    private void notifyListenersIPLost() {
	for (int i = 0; i < dhcpListeners.size(); i ++) {
	    ((DHCPListener)dhcpListeners.elementAt(i)).ipLost();
	}
    }    

    private void notifyListenersIPRenewed() {
	for (int i = 0; i < dhcpListeners.size(); i ++) {
	    ((DHCPListener)dhcpListeners.elementAt(i)).ipRenewed();
	}
    }


    /**
     * Entered after renewing has broadcast the stored request; waits one 3 s window for an
     * acknowledge with this transaction id. An acknowledge with usable timers returns to bound.
     * Anything else, a timeout included, reports the lease lost and restarts at state 1.
     */
    private int rebinding() {
	byte[] recvdata = new byte[548];
	DatagramPacket rdp = new DatagramPacket(recvdata, recvdata.length);
	try {
	    sock.setSoTimeout(3000);

	    sock.receive(rdp);

	    if(ArrayUtils.arrayComp(recvdata,4,data,4,4) && (messageType(recvdata) == 5))
	    {
		resetTimes(recvdata);
		if(T1 > 0 && T2 > 0)
		{
		    notifyListenersIPRenewed();
		    return 4;
		}
	    }
	    notifyListenersIPLost();
	    return 1;
	} catch(InterruptedIOException e)
	{
	    notifyListenersIPLost();
	    return 1;
	} catch(IOException e)
	{
	    notifyListenersIPError(toString(10));
	    notifyListenersIPLost();
	    return -1;
	}
    }


    /**
     * Waits for the answer to initReboot. An acknowledge applies the reply's options with the
     * stored ip and goes to bound, and a negative acknowledge drops to full discovery. Other
     * replies or timeouts raise count and resend through state 7, a timeout backing off first;
     * once count exceeds 1 an error is reported.
     */
    private int rebooting() {
	byte[] recvdata = new byte[548];
	byte[] domainName = null;
	byte[] dns1 = new byte[4];
	byte[] dns2 = new byte[4];
	byte[] gateway = new byte[4];
	byte[] netmask = new byte[4];
	byte[] mailhost = new byte[4];
	try {
	    DatagramPacket rdp = new DatagramPacket(recvdata,recvdata.length);
	    if(count > 1) {
		notifyListenersIPError(toString(8));
		return -1;
	    }
	    else {
		sock.setSoTimeout(3000);
		sock.receive(rdp);
		if(ArrayUtils.arrayComp(recvdata,4,data,4,4)) {
		    int type = messageType(recvdata);
		    if(type == 5) {

			domainName = getOpts(recvdata, gateway, netmask, dns1, dns2, mailhost);
			TININet.setOptions(ServerIP,ip,gateway,netmask,dns1,dns2,domainName,mailhost);
			notifyListenersIPLeased();
			return 4;
		    }
		    else if(type == 6) {
			notifyListenersIPLost();
			count = 0;
			return 1;
		    }
		}
		count++;
		return 7;
	    }
	} catch(InterruptedIOException e)
	{
	    count++;
	    backOff(count);
	    return 7;
	}
	catch(IOException e) {
	    notifyListenersIPError(toString(10));
	    return -1;
	}

    }


    /** This method issues a DHCP release message and closes the socket.
     */
    private void releaseIP() {

	try {
	    buildBasicMsg(7);
	    // The server drops a release that does not name the leased address (ciaddr) and itself
	    // (option 54).
	    System.arraycopy(ip,0,data,12,4);
	    // index is stepped back over the end marker so that option 54 follows the message-type
	    // option directly.
	    index--;
	    data[index++] = (byte)54;
	    data[index++] = (byte)4;
	    System.arraycopy(ServerIP,0,data,index,4);
	    index += 4;
	    data[index++] = (byte)0xff;
	    String serverIPS = TININet.createIPString(ServerIP);
	    DatagramPacket dp = new DatagramPacket(data,data.length, 
						   InetAddress.getByName(serverIPS),67);
	    sock.send(dp);
	    // An exception skips this close; stopDHCPThread closes the socket again after calling
	    // here.
	    sock.close();
	} catch(InterruptedIOException e) {
	} catch(IOException e) {
	}
    }



    public void removeDHCPListener(DHCPListener thisListener) {
	dhcpListeners.removeElement(thisListener);
    }    



    /**
     * Renews with the granting server. When fewer than 4 s remain before T2, for example 3,500 ms
     * giving 3, the stored request is broadcast and the client moves to rebinding. This also
     * happens at once when T2 is 0, since the difference is then negative. Otherwise it waits 3 s:
     * a usable acknowledge returns to bound and a negative one loses the lease. Other replies or
     * timeouts raise count, and the pass after the second failure loses the lease.
     */
    private int renewing() {
	byte[] recvdata = new byte[548];
	DatagramPacket rdp = new DatagramPacket(recvdata,recvdata.length);
	try {

	    if(((T2-System.currentTimeMillis())/1000) < 4) {
		DatagramPacket dp = new DatagramPacket(data,data.length,
					   InetAddress.getByName(broadcastAddress),67);
		sock.send(dp);
		return 6;
	    }
	    else if(count >= 2) {
		notifyListenersIPLost();
		return 1;
	    }
	    else
	    {
		if(resend) {
		    String serverIPS = TININet.createIPString(ServerIP);
		    DatagramPacket dp = new DatagramPacket(data,data.length,
							   InetAddress.getByName(serverIPS),67);
		    sock.send(dp);
		    resend = false;
		}
		sock.setSoTimeout(3000);
		sock.receive(rdp);
		if(ArrayUtils.arrayComp(recvdata,4,data,4,4))
		{
		    int type = messageType(recvdata);
		    if(type == 5) {
			resetTimes(recvdata);
			if(T1 > 0 && T2 > 0)
			{
			    notifyListenersIPRenewed();
			    return 4;
			}
			else
			{
			    count++;
			    return 5;
			}
		    }
		    else if(type == 6)
		    {
			notifyListenersIPLost(); 
			return 1;
		    }
		}
		count++;
		return 5; 
	    }
	} catch(UnknownHostException e)
	{
	    notifyListenersIPError(toString(9));
	    return -1;
	} catch(InterruptedIOException e)
	{
	    // The request is marked for resending because the unicast sent by bound went unanswered.
	    count++;
	    backOff(count);
	    resend = true;
	    return 5;
	} catch(IOException e)
	{
	    notifyListenersIPError(toString(10));
	    return -1;
	}
    }


    /**
     * Waits for the acknowledge to the request selecting broadcast. A match passes the decoded
     * options with the offered ip to TININet.setOptions and moves to bound. Every other reply,
     * including a negative acknowledge, and every timeout raises count, and count 5 fails with
     * state -1. After a timeout the request is resent directly to ServerIP.
     */
    private int requesting() {
	byte[] recvdata = new byte[548];
	DatagramPacket rdp = new DatagramPacket(recvdata,recvdata.length);
	byte[] domainName = null;
	byte[] dns1 = new byte[4];
	byte[] dns2 = new byte[4];
	byte[] gateway = new byte[4];
	byte[] netmask = new byte[4];
	byte[] mailhost = new byte[4];
	try {
	    if(count >= 5)
	    {
		notifyListenersIPError(toString(3));
		return -1;
	    }
	    else {
		if(resend) {
		    String serverIPS = TININet.createIPString(ServerIP);
		    DatagramPacket dp = new DatagramPacket(data,data.length,
							   InetAddress.getByName(serverIPS),67);
		    sock.send(dp);
		    resend = false;
		}
		sock.setSoTimeout(3000);	     
		sock.receive(rdp);
		if(ArrayUtils.arrayComp(recvdata,4,data,4,4) && 
		   messageType(recvdata) == 5)
		{
		    domainName = getOpts(recvdata, gateway, netmask, dns1, dns2, mailhost);
		    TININet.setOptions(ServerIP,ip,gateway,netmask,dns1,dns2,domainName,mailhost);
		    notifyListenersIPLeased();
		    return 4;
		}
		count++;
		return 3; 
	    }
	} catch(UnknownHostException e)
	{
	    notifyListenersIPError(toString(9));
	    return -1;
	} catch(InterruptedIOException e)
	{
	    count++;
	    backOff(count);
	    resend = true;
	    return 3;
	}
	catch(IOException e)
	{
	    notifyListenersIPError(toString(10));
	    return -1;
	}
    }


    /**
     * Repeats getOpts' timer parsing without touching addresses. If neither timers nor a lease are
     * present, both stay 0, which renewing and rebinding treat as an unusable reply.
     */
    private void resetTimes(byte[] recvdata) {

	T2 = 0;
	T1 = 0;
	long lease = 0;
	int i = 243; 
	while(i + 1 < recvdata.length && recvdata[i] != -1)
	{
	    int len = recvdata[i+1] & 0xFF;
	    if(i + 2 + len > recvdata.length)
		break;
	    switch(recvdata[i])
	    {
	    case 51:
	    case 58:
	    case 59:
		if(len < 4)
		    break;
		long temp = 0;
		for(int j = 0; j < 4; j++)
		    temp = (recvdata[i+j+2] & 0xFF) 
			<< (8 * (3-j)) | temp;
		if(recvdata[i] == 51)
		    lease = temp;
		else {
		     temp = temp & 0x7fffffff;
		     if(recvdata[i] == 58)
			 T1 = temp;
		     else
			 T2 = temp;
		}
		break;
	    default:
		break;
	    }
	    i += (len + 2);
	}

	if(T1 == 0 || T2 == 0)
	{
	    if(lease > 0)
	    {
		T1 = (lease/2) & 0x7fffffff;
		T2 = (lease * 875/1000) & 0x7fffffff;
	    }
	}
	if(T2 > 0)
	    T2 = System.currentTimeMillis() + (T2*1000);
    }


    /**
     * dhcprun is checked before each handler, so a stop takes effect only once the current handler
     * returns or is interrupted.
     */
    public void run() {
	while(true) {
	    if(!dhcprun)  {
		synchronized(lock) {
		    if (sock != null)
			sock.close();
		}
		return;
	    }
	    switch(state) {
	    // -1 is every handler's error result; it restarts discovery rather than stopping the
	    // thread.
	    case -1:
		retries = 0;
		count = 0;
		state = 1;
		break;
	    case 1:
		state = init();
	       	break;
	    case 2:
		state = selecting();
		break;
	    case 3:
		state = requesting();
		break;
	    case 4:
		state = bound();
		break;
	    case 5:
		state = renewing();
		break;
	    case 6:
		state = rebinding();
		break;
	    case 7:
		state = initReboot();
		break;
	    case 8:
		state = rebooting();
		break;
	    // Any other state number reports a fatal error and ends the loop on the next pass.
	    default:
		notifyListenersIPError(toString(11));
		dhcprun = false;
		break;
	    }
	}
    }



    private int selecting()
    {
	byte[] data = this.data;
	byte[] recvdata = new byte[548];
	DatagramPacket rdp = new DatagramPacket(recvdata, recvdata.length);
	byte[] domainName = null;
	byte[] gateway = new byte[4];
	byte[] netmask = new byte[4];
	byte[] dns1 = new byte[4];
	byte[] dns2 = new byte[4];
	byte[] mailhost = new byte[4];
	try {
	    // Five non-matching or unusable replies end selecting with an error.
	    if(count >= 5)
	    {
		notifyListenersIPError(toString(2));
		return -1;
	    }
	    else {
		sock.setSoTimeout(3000);
		sock.receive(rdp);
		if(!ArrayUtils.arrayComp(recvdata,4,data,4,4) || messageType(recvdata) !=2)
		{
		    count++;
		    return 2;
		}
		// Bytes 16-23 of the offer, the offered and next-server addresses, are copied into the
		// stored message, and byte 242 becomes 3, turning the discover into a request.
		System.arraycopy(recvdata,16,this.data,16,8);
		this.data[242] = 3;
		domainName = getOpts(recvdata, gateway, netmask, dns1, dns2, mailhost);
		
                System.arraycopy(recvdata, 16, ip, 0, 4); 

                // Offers whose server identifier or address starts with zero, or that yield no
                // timers, are skipped like non-matching replies.
                if(ServerIP[0] == 0 || T1 == 0 || T2 == 0 || ip[0] == 0)
                {
                    count++;
                    return 2;
                }
    
		// index still points past the end marker written by init's buildBasicMsg(1), so stepping
		// back appends option 50 (the offered address) and option 54 (the server).
		index--;
		data[index++] = (byte)50;
		data[index++] = (byte)4;
		System.arraycopy(recvdata,16,data,index,4);
		index += 4;
		data[index++] = (byte)54;
		data[index++] = (byte)4;
		System.arraycopy(ServerIP,0,data,index,4);
		index += 4;
		data[index++] = (byte)0xff;
		System.arraycopy(recvdata,16,ip,0,4);
		DatagramPacket dp = new DatagramPacket(data, data.length, 
						       InetAddress.getByName(broadcastAddress),67);
		sock.send(dp);
	    }
	    count = 0;
	    return 3;
	} catch(UnknownHostException e)
	{
	    notifyListenersIPError(toString(9));
	    return -1;
	} catch(InterruptedIOException e)
	{
	    // A silent 3 s window sends the client back to init to discover again, backing off longer
	    // as retries grows.
	    retries++;
	    backOff(retries);
	    return 1;
	} catch(IOException e)
	{
	    notifyListenersIPError(toString(10));
	    return -1;
	}
    }


    private static native void setDHCPRunningNative(boolean running);

    /**
     * Under lock, this marks the loop to stop and sends the release from a fresh socket on port
     * 68. It then clears the native flag and interrupts the thread so that a sleep in bound or
     * backOff ends. A receive blocked on the closed socket throws, which the handler reports as an
     * IOException error before run sees dhcprun false.
     */
    public void stopDHCPThread()
    {
	try { 
	    synchronized(lock) {
		dhcprun = false;
		if(sock != null)
		    sock.close();
		sock = new DatagramSocket(68);
		releaseIP();
		sock.close();
		setDHCPRunningNative(false);
		interrupt();
	    }
	}catch(SocketException e)
	{
	}

    }

    /**
     * Maps an error code to the text passed to ipError or IllegalStateException; codes outside
     * 0-11 give "Unknown Error".
     */
    private String toString(int err) {
	switch(err) 
            {  
	    case 0:
		return "Socket Error";
	    case 1: 
		return "No reply in Init";
	    case 2: 
		return "No reply in Selecting";
	    case 3: 
		return "No reply in Requesting";
	    case 4: 
		return "No reply in Bound";
	    case 5: 
		return "No reply in Renewing";
	    case 6: 
		return "No reply in Rebinding";
	    case 7:
		return "No reply in Init Reboot";
	    case 8: 
		return "No reply in Rebooting";
	    case 9:
		return "Unknown Host Exception";
	    case 10:
		return "IOException";
	    case 11:
		return "Fatal Error";
	    default:
		return "Unknown Error";
            }
    }
}
