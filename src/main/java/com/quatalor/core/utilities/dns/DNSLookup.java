/*
 * Counts the MX records for a domain by sending a hand-built DNS query over UDP to the device's
 * DNS servers, one server at a time. resolveDomain gets the server list in one of two ways. On
 * Android O and later it reads ConnectivityManager link properties; otherwise it reads the net.dns
 * system properties through reflection. It builds each query with createMessage, reads the answer
 * count from the response header, and stops at the first server whose response has one or more
 * answers.
 */
package com.quatalor.core.utilities.dns;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.quatalor.core.ErrorReportHandler;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DNSLookup {
    
    private static final short DEFAULT_UDPSIZE = 512;

    /**
     * Returns the answer count of the first response that has answers. Returns 0 if no server
     * answered or no servers were found, and 1 when any step throws.
     */
    public int resolveDomain(String domain, Context context) {
        int answerCount = 0;
        try {
            ArrayList dnsAddresses;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                dnsAddresses = (ArrayList) getDNS(context);
            }else {
                dnsAddresses = getDNSAddress();
            }
            // Each server gets a fresh query with its own random ID.
            for (Object dnsAddr : dnsAddresses) {
                byte[] responseData;

                long endTime;
                long requestTime;
                byte[] requestMsg = createMessage(domain);
                requestTime = System.currentTimeMillis();
                // Each server is given up to ten seconds.
                endTime = requestTime + 10000L;
                responseData = UDPClient.sendrecv(null, new InetSocketAddress((String) dnsAddr, 53), requestMsg, DEFAULT_UDPSIZE, endTime);
                DNSInput responseInput = new DNSInput(responseData);
                // The header is read in wire order: ID, flags, question count, then answer count.
                // Each read advances two bytes, so all four reads are needed to reach the answer
                // count.
                int responseId = responseInput.readU16();
                // The low four bits of the flags word are the DNS response code.
                int rcode = responseInput.readU16() & 0xf;
                int questionCount = responseInput.readU16();
                answerCount = responseInput.readU16();
                if (answerCount > 0) {
                    return answerCount;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
        return answerCount;
    }

    /**
     * Reads up to four DNS servers, from net.dns1 to net.dns4, through the hidden SystemProperties
     * class. If reflection fails, the error is reported and the servers collected so far are
     * returned.
     */
    private ArrayList getDNSAddress() {
        ArrayList<String> servers = new ArrayList<>();
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method method = SystemProperties.getMethod("get", new Class[]{String.class});
            String[] networkDns = new String[]{"net.dns1", "net.dns2", "net.dns3", "net.dns4"};
            for(int i=0; i<networkDns.length;i++)
            {
                String value = (String)method.invoke(null, networkDns[i]);
                if(value!=null)
                {
                    // Keeps only dotted-quad IPv4 or lowercase colon-hex IPv6 strings, so empty or
                    // unset properties are dropped; duplicates are skipped.
                    if ((value.matches("^\\d+(\\.\\d+){3}$") || value.matches("^[0-9a-f]+(:[0-9a-f]*)+:[0-9a-f]+$"))&&!servers.contains(value))
                        servers.add(value);
                }
            }

        } catch (Exception e) {
            ErrorReportHandler.reportException(e);
        }
        return servers;
    }

    private byte[] createMessage(String domain) throws Exception{
        DNSOutput dnsOutput = new DNSOutput();
        Name name;
        // nextInt(65535) yields an ID from 0 to 65534.
        dnsOutput.writeU16(new Random().nextInt(65535));
        dnsOutput.writeU16(256); // Recursion desired
        dnsOutput.writeU16(1); // Num Question
        dnsOutput.writeU16(0); // Num Answer
        dnsOutput.writeU16(0); // Num Authority
        dnsOutput.writeU16(0); // Num Additional
        name = Name.fromString(domain);
        Name abs_dns_name = new Name();
        // A single zero byte is the DNS root label; appending it makes the query name absolute.
        abs_dns_name.appendSafe(new byte[]{0},0, 1);
        Name new_name = Name.concatenate(name, abs_dns_name);
        new_name.toWire(dnsOutput, new Compression());
        dnsOutput.writeU16(15); // Type MX
        dnsOutput.writeU16(1); // Class IN
        return dnsOutput.toByteArray();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private List<String> getDNS(Context context) {
        List<String> dns = new ArrayList<>();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Servers from every connected network are added, duplicates included.
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            if (networkInfo.isConnected()) {
                LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                Log.d("DnsInfo", "iface = " + linkProperties.getInterfaceName());
                Log.d("DnsInfo", "dns = " + linkProperties.getDnsServers());
                for (InetAddress inet : linkProperties.getDnsServers()) {
                    dns.add(inet.getHostAddress());
                }
            }
        }
        return dns;
    }
}
