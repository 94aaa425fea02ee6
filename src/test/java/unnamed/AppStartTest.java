package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.parse.ParseCloud;
import com.telnono.backend.TelnoNoMainApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AppStartTest extends AppTestSupport {

    @Test
    public void appStartInitialisesParseAgainstTheLocalServer() throws Exception {
        assertTrue(app instanceof TelnoNoMainApp);
        PrefsStore.put(app, "username", "12015550101");
        ParseAccountManager.updateServerTimeOffset(app);
        long offset = PrefsStore.get(app, "user_last_diff_local_server_time", -1L);
        assertTrue("offset " + offset, Math.abs(offset) < 5000 && ParseAccountManager.lastError == null);
    }
}
