/*
 * Tests TININet's static network settings and DHCPClient by driving them through the public API
 * and checking the results against /etc/.tininet, /proc/net/arp, open sockets and a DHCP server on
 * loopback. The server is either scripted by the test on UDP port 67 or a dnsmasq process. The
 * @Before and @After methods snapshot and restore /etc/.tininet and clear board.uid, so each test
 * starts from the settings file as it was. The DHCP tests bind ports 67 and 68 and start or expect
 * a client, so no other DHCP client may hold port 68 while they run.
 */
package com.fenlavan.tininet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenlavan.system.CommitException;
import com.fenlavan.tininet.dhcp.DHCPClient;
import com.fenlavan.tininet.dhcp.DHCPListener;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * TININet keeps its hostname and domain name in /etc/.tininet: each test puts the file back as it
 * found it.
 */
public class TININetTest
{
    private static final Path FILE = Paths.get("/etc/.tininet");
    /**
     * Snapshot of /etc/.tininet taken before each test; null means the file did not exist, and
     * restoreFile then deletes any file the test created.
     */
    private byte[] saved;

    @Before
    public void saveFile() throws Exception
    {
        saved = Files.exists(FILE) ? Files.readAllBytes(FILE) : null;
    }

    @After
    public void restoreFile() throws Exception
    {
        // Cleared here as well as inside the test that sets it, so a failed assertion cannot leave
        // a later test running with the non-administrator uid.
        System.clearProperty("board.uid");
        if (saved == null)
            Files.deleteIfExists(FILE);
        else
            Files.write(FILE, saved);
    }

    @Test
    public void settingsAreKeptAndReadBack() throws Exception
    {
        // Each setter returns true on success; the one-argument setters and no-argument getters
        // act on the default interface, which the following reads show to be eth0
        // (setIPAddress("eth0", ...) replaces the address getIPAddress() returns).
        assertTrue(TININet.setIPAddress("192.0.2.10"));
        assertTrue(TININet.setGatewayIP("192.0.2.1"));
        assertTrue(TININet.setSubnetMask("255.255.255.0"));
        assertTrue(TININet.setIPAddress("eth0", "192.0.2.11"));
        assertTrue(TININet.setPrimaryDNS("192.0.2.53"));
        assertTrue(TININet.setSecondaryDNS("192.0.2.54"));
        assertTrue(TININet.setDHCPServerIP("192.0.2.67"));
        assertTrue(TININet.setProxyServer("192.0.2.80"));
        assertTrue(TININet.setProxyPort(8080));
        assertTrue(TININet.setMailhost("192.0.2.25"));
        assertTrue(TININet.setDNSTimeout(3000));
        assertEquals("192.0.2.11", TININet.getIPAddress());
        assertEquals("192.0.2.1", TININet.getGatewayIP("eth0"));
        assertEquals("255.255.255.0", TININet.getSubnetMask());
        assertEquals("192.0.2.53", TININet.getPrimaryDNS());
        assertEquals("192.0.2.54", TININet.getSecondaryDNS());
        assertEquals("192.0.2.67", TININet.getDHCPServerIP());
        assertEquals("192.0.2.80", TININet.getProxyServer());
        assertEquals(8080, TININet.getProxyPort());
        assertEquals("192.0.2.25", TININet.getMailhost());
        assertEquals(3000, TININet.getDNSTimeout());
        // A malformed address is refused with false and leaves the stored primary DNS unchanged.
        assertFalse(TININet.setPrimaryDNS("192.0.x.53"));
        assertEquals("192.0.2.53", TININet.getPrimaryDNS());

        // getEthernetAddress reports the board.mac property as given, so it is cleared right after
        // to keep other tests unaffected.
        System.setProperty("board.mac", "02:0a:00:00:10:ff");
        assertEquals("02:0a:00:00:10:ff", TININet.getEthernetAddress());
        System.clearProperty("board.mac");

        assertTrue(TININet.setHostname("board7"));
        assertTrue(TININet.setDomainname("example.test"));
        // The hostname is written to the file as a "HostName:" line, which the next step relies on
        // when it rewrites the file.
        assertTrue(new String(Files.readAllBytes(FILE)).contains("HostName:board7"));
        Files.write(FILE, "HostName:other\nDomainName:elsewhere.test\n".getBytes());
        // After the file is changed behind TININet's back, update() rereads it, and the getters
        // return the new HostName and DomainName values.
        TININet.update();
        assertEquals("other", TININet.getHostname());
        assertEquals("elsewhere.test", TININet.getDomainname());
    }

    @Test
    public void interfaceEntriesAndCommitState() throws Exception
    {
        TININet.addInterfaceEntry("eth1".getBytes(), new byte[] {(byte) 198, 51, 100, 7},
            new byte[] {(byte) 255, (byte) 255, 0, 0}, new byte[] {(byte) 198, 51, 100, 1}, (byte) 0, (byte) 0, 0);
        assertEquals("198.51.100.7", TININet.getIPAddress("eth1"));
        // getInterfaceInfo fills a 28-byte record per index and returns false past the last entry;
        // the loop stops at the record whose first 4 bytes spell eth1.
        byte[] info = new byte[28];
        int index = 0;
        while (TININet.getInterfaceInfo(index, info) && !new String(info, 0, 4).equals("eth1"))
            index++;
        assertEquals(0, info[4]);
        // Bytes 16 to 19 of the record hold the interface address, which createIPString turns back
        // into dotted form.
        assertEquals("198.51.100.7", TININet.createIPString(java.util.Arrays.copyOfRange(info, 16, 20)));
        assertTrue(TININet.setDefaultInterface("eth1".getBytes()));
        assertEquals("255.255.0.0", TININet.getSubnetMask());
        assertTrue(TININet.setDefaultInterface("eth0".getBytes()));
        TININet.removeInterfaceEntry("eth1".getBytes());
        // The index that held eth1 now returns false, so eth1 was the last entry, and an unknown
        // interface name cannot become the default.
        assertFalse(TININet.getInterfaceInfo(index, info));
        assertFalse(TININet.setDefaultInterface("eth1".getBytes()));

        // Any setting change marks the network state UNCOMMITTED; commitNetworkState moves it to
        // COMMITTED, and a second commit throws CommitException instead of committing again.
        TININet.setIPAddress("192.0.2.12");
        assertEquals(TININet.UNCOMMITTED, TININet.getNetworkCommitState());
        TININet.commitNetworkState();
        assertEquals(TININet.COMMITTED, TININet.getNetworkCommitState());
        try
        {
            TININet.commitNetworkState();
            fail("second commit");
        }
        catch (CommitException e)
        {
            assertEquals("Network configuration has already been committed", e.getMessage());
        }
        TININet.disableNetworkRestore();
        assertEquals(TININet.RESTORE_DISABLED, TININet.getNetworkCommitState());
    }

    @Test
    public void arpCacheAndConnectionTable() throws Exception
    {
        // /proc/net/arp has a header line and then one line per entry; getARPCacheTable must hold
        // 10 bytes for each of those entries.
        long lines = Files.lines(Paths.get("/proc/net/arp")).skip(1).count();
        assertEquals(lines * 10, TININet.getARPCacheTable().length);
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            byte[] table = TININet.getConnectionTable();
            boolean found = false;
            // Entries are 13 bytes: bytes 0 and 3 of the local address, the local port big-endian
            // in bytes 4 and 5, and byte 12 equal to 0x0A. For port 40000 the bytes are 0x9C and
            // 0x40, and (0x9C << 8) | 0x40 = 40000; the & 0xff keeps the signed byte 0x9C from
            // turning negative.
            for (int i = 0; i + 13 <= table.length; i += 13)
                found |= table[i] == 127 && table[i + 3] == 1 && table[i + 12] == 0x0A
                    && ((table[i + 4] & 0xff) << 8 | (table[i + 5] & 0xff)) == listener.getLocalPort();
            assertTrue(found);
        }
    }

    @Test
    public void settersRefuseAUserWhoIsNotAdministrator() throws Exception
    {
        // Known values are set while board.uid is unset, and the settings file is captured so the
        // final check can compare it byte for byte.
        TININet.setIPAddress("192.0.2.13");
        TININet.setPrimaryDNS("192.0.2.53");
        TININet.setHostname("board8");
        byte[] file = Files.readAllBytes(FILE);
        // With board.uid set to 5 every setter below must return false, including setOptions.
        System.setProperty("board.uid", "5");
        byte[] ip = {(byte) 192, 0, 2, 99};
        assertFalse(TININet.setIPAddress("192.0.2.99"));
        assertFalse(TININet.setIPAddress(ip));
        assertFalse(TININet.setGatewayIP("eth0", "192.0.2.99"));
        assertFalse(TININet.setSubnetMask("255.0.0.0"));
        assertFalse(TININet.setPrimaryDNS("192.0.2.99"));
        assertFalse(TININet.setSecondaryDNS("192.0.2.99"));
        assertFalse(TININet.setDHCPServerIP("192.0.2.99"));
        assertFalse(TININet.setProxyServer("192.0.2.99"));
        assertFalse(TININet.setProxyPort(1));
        assertFalse(TININet.setMailhost("192.0.2.99"));
        assertFalse(TININet.setDNSTimeout(1));
        assertFalse(TININet.setHostname("intruder"));
        assertFalse(TININet.setDomainname("intruder.test"));
        assertFalse(TININet.setOptions(ip, ip, ip, ip, ip, ip, "intruder.test".getBytes(), ip));
        // Cleared before reading back, so the reads see the values stored by the earlier setters,
        // and the file must be byte-identical.
        System.clearProperty("board.uid");
        assertEquals("192.0.2.13", TININet.getIPAddress());
        assertEquals("192.0.2.53", TININet.getPrimaryDNS());
        assertEquals("board8", TININet.getHostname());
        assertEquals(new String(file), new String(Files.readAllBytes(FILE)));
    }

    /** A listener that queues each event it gets as a word: leased, renewed, lost or "error message". */
    private static DHCPListener listener(final BlockingQueue<String> events)
    {
        // The client thread calls these methods, and the blocking queue lets the test thread wait
        // for each event with poll and a timeout.
        return new DHCPListener()
        {
            public void ipLeased()
            {
                events.add("leased");
            }

            public void ipRenewed()
            {
                events.add("renewed");
            }

            public void ipLost()
            {
                events.add("lost");
            }

            public void ipError(String message)
            {
                events.add("error " + message);
            }
        };
    }

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /** Receives the client's next message on the server socket and checks its DHCP type. */
    private static byte[] receive(DatagramSocket server, int timeout, int type) throws Exception
    {
        // Offset 242 follows the 236-byte fixed header, the 4-byte magic cookie and option 53's
        // code and length bytes, so this check expects message type to be the first option; 1 is
        // DISCOVER and 3 is REQUEST.
        byte[] b = new byte[548];
        // If nothing arrives in time, receive throws SocketTimeoutException and the test fails.
        server.setSoTimeout(timeout);
        server.receive(new DatagramPacket(b, b.length));
        assertEquals(type, b[242]);
        return b;
    }

    /** Answers a request as a DHCP server on loopback would: 127.0.0.77 and the timers given (0: left out). */
    private static void reply(DatagramSocket server, byte[] request, int type, int lease, int t1, int t2)
        throws Exception
    {
        byte[] r = new byte[300];
        // Op 2 marks a reply, with hardware type 1 and a 6-byte hardware address.
        r[0] = 2;
        r[1] = 1;
        r[2] = 6;
        // The transaction id (bytes 4 to 7) and client hardware address (bytes 28 to 43) are
        // copied from the request so the client accepts the reply as its own.
        System.arraycopy(request, 4, r, 4, 4);
        System.arraycopy(request, 28, r, 28, 16);
        byte[] head = {127, 0, 0, 77, 127, 0, 0, 1};
        System.arraycopy(head, 0, r, 16, 8);
        byte[] options = {99, (byte) 130, 83, 99, 53, 1, (byte) type, 54, 4, 127, 0, 0, 1, 1, 4, (byte) 255, 0, 0, 0};
        System.arraycopy(options, 0, r, 236, options.length);
        // Options start at 236 and take 19 bytes, so timers start at 255; all three take 18 more
        // bytes, and the end option at 273 still fits in 300.
        int i = 236 + options.length;
        // Lease time (51), T1 (58) and T2 (59), each written as 4 big-endian bytes; a lease of 4
        // becomes 0, 0, 0, 4.
        int[][] timers = {{51, lease}, {58, t1}, {59, t2}};
        for (int[] timer : timers)
            if (timer[1] > 0)
            {
                r[i++] = (byte) timer[0];
                r[i++] = 4;
                for (int j = 3; j >= 0; j--)
                    r[i++] = (byte) (timer[1] >> (8 * j));
            }
        r[i] = (byte) 255;
        server.send(new DatagramPacket(r, r.length, LOOPBACK, 68));
    }

    @Test
    public void dhcpClientResendsALostRequestAndRenewsALeaseWithoutTimers() throws Exception
    {
        BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        DHCPListener listener = listener(events);
        // While port 68 is held elsewhere, the constructor throws IllegalStateException with
        // "Socket Error".
        try (DatagramSocket taken = new DatagramSocket(68))
        {
            new DHCPClient(listener);
            fail("client port taken");
        }
        catch (IllegalStateException e)
        {
            assertEquals("Socket Error", e.getMessage());
        }
        DHCPClient client = null;
        try (DatagramSocket server = new DatagramSocket(67, LOOPBACK))
        {
            client = new DHCPClient(listener);
            client.start();
            // Answers the DISCOVER with an OFFER (type 2) carrying a 4 s lease, T1 of 2 s and T2
            // of 3 s.
            reply(server, receive(server, 10000, 1), 2, 4, 2, 3);
            // The first request is lost: the client sends it again after its receive times out.
            receive(server, 5000, 3);
            // The resent REQUEST gets an ACK (type 5) with only the lease time, so the client must
            // derive its own timers.
            reply(server, receive(server, 12000, 3), 5, 4, 0, 0);
            assertEquals("leased", events.poll(2, TimeUnit.SECONDS));
            // A 4 s lease without timers gives T1 = 2 s and T2 = 3.5 s: at T1 the renewal finds
            // less than 4 s left before T2, so it is broadcast again at once for rebinding.
            for (int round = 0; round < 2; round++)
            {
                // The renewal request at T1 goes unanswered for up to 4 s; the quick rebroadcast
                // is acked, and a second round shows the cycle repeats.
                receive(server, 4000, 3);
                reply(server, receive(server, 1500, 3), 5, 4, 0, 0);
                assertEquals("renewed", events.poll(2, TimeUnit.SECONDS));
            }
        }
        finally
        {
            // Stopped in finally so the client thread does not keep port 68 bound for later tests.
            if (client != null)
                client.stopDHCPThread();
        }
    }

    @Test
    public void dhcpClientLeasesFromDnsmasqOnLoopback() throws Exception
    {
        File leases = File.createTempFile("dnsmasq", ".leases");
        Process dnsmasq = new ProcessBuilder("dnsmasq", "--no-daemon", "--conf-file=/dev/null", "--port=0",
            "--interface=lo", "--bind-interfaces", "--dhcp-range=127.0.0.50,127.0.0.150,255.0.0.0,1h",
            "--dhcp-option=3,127.0.0.1", "--dhcp-option=6,127.0.0.2,127.0.0.3", "--dhcp-option=69,127.0.0.4",
            "--dhcp-option=15,board.test", "--dhcp-leasefile=" + leases).redirectErrorStream(true)
            .redirectOutput(new File(leases + ".log")).start();
        BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        DHCPListener listener = listener(events);
        DHCPClient client = null;
        try
        {
            client = new DHCPClient(listener);
            client.start();
            assertEquals("leased", events.poll(40, TimeUnit.SECONDS));
            String ip = TININet.getIPAddress("eth0");
            assertTrue(ip, ip.startsWith("127.0.0."));
            assertEquals("255.0.0.0", TININet.getSubnetMask("eth0"));
            assertEquals("127.0.0.1", TININet.getGatewayIP("eth0"));
            assertEquals("127.0.0.2", TININet.getPrimaryDNS());
            assertEquals("127.0.0.3", TININet.getSecondaryDNS());
            assertEquals("127.0.0.4", TININet.getMailhost());
            assertEquals("board.test", TININet.getDomainname());
            assertEquals("127.0.0.1", TININet.getDHCPServerIP());
            assertTrue(new String(Files.readAllBytes(leases.toPath())).contains(ip + " "));
            try
            {
                // A second client is refused while the first one is still running.
                new DHCPClient(listener);
                fail("second client");
            }
            catch (IllegalStateException e)
            {
                assertEquals("DHCP is already running.", e.getMessage());
            }

            // After the client stops, dnsmasq is given up to 5 s, polled every 100 ms, to drop the
            // lease from its file.
            client.stopDHCPThread();
            client.join(5000);
            long end = System.currentTimeMillis() + 5000;
            while (new String(Files.readAllBytes(leases.toPath())).contains(ip + " ")
                   && System.currentTimeMillis() < end)
                Thread.sleep(100);
            assertFalse(new String(Files.readAllBytes(leases.toPath())).contains(ip + " "));
        }
        finally
        {
            // Only a client still alive after a failed step needs stopping here.
            if (client != null && client.isAlive())
                client.stopDHCPThread();
            // Waits up to 5 s for dnsmasq to exit before its lease and log files are deleted.
            dnsmasq.destroy();
            dnsmasq.waitFor(5, TimeUnit.SECONDS);
            leases.delete();
            new File(leases + ".log").delete();
        }
    }
}
