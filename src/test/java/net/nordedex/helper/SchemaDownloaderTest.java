/*
 * Runs the schema download against the local stub server that StubHosts points the schema host at.
 * It checks that a new schema is saved with its ETag, that an unchanged one is skipped and that a
 * truncated one is reported. performDownload returns false when the download finished or was
 * skipped, and true when the schema was incomplete.
 */
package net.nordedex.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quatalor.core.FillrSchemaConfig;
import com.quatalor.stubserver.StubServer;
import com.quatalor.testsupport.StubHosts;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.nordedex.preferences.AuthenticationStore;
import net.nordedex.preferences.AuthenticationStore_;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SchemaDownloaderTest {

    private StubServer server;
    private Context context;
    private AuthenticationStore authStore;
    private File schemaFile;

    @Before
    public void setUp() throws IOException {
        server = StubHosts.start();
        context = RuntimeEnvironment.getApplication();
        authStore = AuthenticationStore_.getInstance_(context);
        // Clears any ETag left by an earlier test, so the first download is not treated as
        // unchanged.
        authStore.setXsdETag(null);
        schemaFile = context.getFileStreamPath(FillrSchemaConfig.schema.getFileName());
    }

    @After
    public void tearDown() {
        // StubHosts.start leaves stopping the server to the caller.
        server.stop();
    }

    private boolean download() {
        String url = FillrSchemaConfig.schema.getEndPoint(SchemaDownloader.getLanguage(context));
        return SchemaDownloader.performDownload(context, authStore, url, FillrSchemaConfig.schema.getFileName(), 10000);
    }

    @Test
    public void savesNewSchema() throws IOException {
        assertFalse(download());
        // The stub serves the project's shipped schema, so the saved file must match it byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/fillr-schema.xsd")),
                Files.readAllBytes(schemaFile.toPath()));
        assertNotNull(authStore.xsdETag());
    }

    @Test
    public void skipsUnchangedSchema() throws IOException {
        assertFalse(download());
        // Overwriting the file shows that the second download, made with the stored ETag, did not
        // rewrite it.
        Files.write(schemaFile.toPath(), "kept".getBytes());
        assertFalse(download());
        assertEquals("kept", new String(Files.readAllBytes(schemaFile.toPath())));
    }

    @Test
    public void reportsIncompleteSchema() {
        server.setTruncateSchema(true);
        assertTrue(download());
        // Its ETag is not kept, so the next start downloads the schema again.
        assertNull(authStore.xsdETag());
    }
}
