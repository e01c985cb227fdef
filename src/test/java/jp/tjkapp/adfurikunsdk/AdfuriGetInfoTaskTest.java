package jp.tjkapp.adfurikunsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdfuriGetInfoTaskTest {
    private StandInServer server;
    private Context context;
    private int err;
    private AdfurikunInfo info;
    private boolean done;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getPort());
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    private void load() throws Exception {
        AdfuriGetInfoTask task = new AdfuriGetInfoTask((e, r) -> {
            err = e;
            info = r;
            done = true;
        }, context, "key", "ja", new LogUtil(), "ua");
        task.execute();
        task.get(10, TimeUnit.SECONDS);
        long end = System.currentTimeMillis() + 10000;
        while ( !done && System.currentTimeMillis() < end ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done);
    }

    @Test
    public void okAnswerIsCachedAndHandedOn() throws Exception {
        load();
        assertEquals(0, err);
        assertNotNull(info);
        assertTrue(context.getSharedPreferences("adfurikun_adpref.dat", Context.MODE_PRIVATE).getLong("ad_last_time", 0) > 0);
        File f = new File(context.getCacheDir(), "adfurikun/adfurikun_getinfo.dat");
        assertEquals("ok", new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8")).getString("result"));
    }

    @Test
    public void errorStatusIsHandedOn() throws Exception {
        server.setAd(503, "busy");
        load();
        assertEquals(503, err);
        assertNull(info);
        assertFalse(new File(context.getCacheDir(), "adfurikun/adfurikun_getinfo.dat").exists());
    }
}
