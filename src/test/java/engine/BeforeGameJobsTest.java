package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.StandInServer;

/** J1-J10: the title, text pages, WAP links, exit, server list, register, log in, create, delete, enter. */
public class BeforeGameJobsTest {

    private StandInServer s;

    @Before
    public void server() throws Exception {
        s = Login.server();
    }

    @After
    public void stop() {
        s.close();
    }

    @Test
    public void j10EnterWorld() throws Exception {
        try (Client c = Login.enter(s, "1001", "hero")) {
            assertEquals(1, s.count(10004));
            assertEquals(1L, c.get("sessionToken")); // map 1 from /mm.pak
            assertTrue((Integer) c.get("dialog.mapWidth") > 0);
            assertEquals(1, s.count(3506));
        }
    }
}
