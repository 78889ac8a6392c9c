package com.quatalor.core.utilities.dns;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;

/**
 * Needs a resolver on 127.0.0.1:53 with two MX records for mail.test that answers other .test
 * names with no records (dnsmasq, started by .ci/run). Two, because a failed lookup also gives 1.
 */
@RunWith(RobolectricTestRunner.class)
public class DNSLookupTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(cm);
        // Clearing first means the shadow reports only the network added below, whose link
        // properties carry the local DNS server.
        shadow.clearAllNetworks();
        Network network = ShadowNetwork.newInstance(100);
        shadow.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        LinkProperties properties = new LinkProperties();
        // This is the only DNS server set, so both tests depend on the resolver described above.
        properties.addDnsServer(InetAddress.getByName("127.0.0.1"));
        shadow.setLinkProperties(network, properties);
    }

    @Test
    public void domainWithMxRecordsGivesTheirCount() {
        // With two records, a correct answer can be told apart from the 1 a failed lookup gives.
        assertEquals(2, new DNSLookup().resolveDomain("mail.test", context));
    }

    @Test
    public void domainWithoutMxRecordGivesZero() {
        // The resolver answers this name with no records, so the count is 0.
        assertEquals(0, new DNSLookup().resolveDomain("nomail.test", context));
    }
}
