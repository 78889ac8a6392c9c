/*
 * Runs the schema download service directly and listens on the default EventBus for String
 * messages. It checks that a first download posts SchemaDownloaded exactly once and that a second
 * download of the unchanged schema posts nothing.
 */
package com.quatalor.service;

import android.content.Context;
import android.content.Intent;

import com.quatalor.stubserver.StubServer;
import com.quatalor.testsupport.FreshProcess;
import com.quatalor.testsupport.StubHosts;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadSchemaServiceTest {

    /**
     * Gathers every String posted to the default bus while this instance is registered.
     */
    private final List<String> messages = new ArrayList<>();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        server = StubHosts.start();
        // Registration has to happen before any download so the announcement is caught; tearDown
        // unregisters so the bus does not keep this instance for later tests.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    @Subscribe
    public void onMessage(String message) {
        messages.add(message);
    }

    @Test
    public void aNewSchemaIsAnnounced() {
        download();
        assertEquals(1, messages.size());
        assertEquals("SchemaDownloaded", messages.get(0));
    }

    @Test
    public void anUnchangedSchemaIsNotAnnouncedAgain() {
        download();
        messages.clear();
        // The second run gets the same schema from the stub, so no message may follow it.
        download();
        assertTrue(messages.isEmpty());
    }

    private void download() {
        Context context = RuntimeEnvironment.getApplication();
        // onHandleIntent runs on the test thread, so the download finishes and any message is
        // delivered before it returns and the assertions run.
        Robolectric.buildIntentService(DownloadSchemaService.class).get()
                .onHandleIntent(new Intent(context, DownloadSchemaService.class));
    }
}
