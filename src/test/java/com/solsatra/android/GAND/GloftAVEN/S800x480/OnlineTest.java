/*
 * Checks online start-up and sign-in state. The EnableOnline intent extra decides whether
 * ApiTables.initTables stores a base URL and pushes request ids onto its stack. The tests read
 * private statics through get, and a local HttpServer records each request's method and
 * User-Agent. NetworkStatus sessions drive GameShell.state and a one-shot online transition. Every
 * test restores the statics it changes.
 */
package com.solsatra.android.GAND.GloftAVEN.S800x480;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.solsatra.android.wrapper.Renderable;
import com.solsatra.shell.GameShell;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest
{
    /**
     * Reads a static field by name, private or not.
     */
    static Object get(Class<?> type, String name) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static Renderable create(String enableOnline)
    {
        Intent intent = new Intent();
        // The extra is added only for non-null values, so null tests a missing extra and "0" tests
        // an explicit off value.
        if (enableOnline != null)
            intent.putExtra("EnableOnline", enableOnline);
        // Only create() runs here; the activity is neither started nor resumed.
        return Robolectric.buildActivity(Renderable.class, intent).create().get();
    }

    /** Job 10: without EnableOnline, or with "0", initTables queues nothing and leaves no base URL. */
    @Test
    public void initTablesStaysOfflineUnlessEnabled() throws Exception
    {
        for (String value : new String[] {null, "0"})
        {
            create(value);
            // Comparing stack tops before and after ignores entries already queued during create.
            int queued = stackTop();
            ApiTables.initTables();
            // baseUrl stays null when online is not enabled.
            assertNull(get(ApiTables.class, "baseUrl"));
            assertEquals(queued, stackTop());
        }
    }

    /** Job 10: with EnableOnline the game queues its requests, connects with the user agent and goes online. */
    @Test
    public void gameConnectsToServerWithUserAgent() throws Exception
    {
        List<String> agents = new CopyOnWriteArrayList<String>();
        // Port 0 makes the system pick a free port, which is read back with
        // getAddress().getPort(). The handler runs on a server thread, hence the
        // CopyOnWriteArrayList, and it answers 200 with the body "session-1".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            agents.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] answer = "session-1".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        ActivityController<Renderable> game = null;
        // The online fields are cleared first, so the wait below can see only a change caused by
        // this start.
        GameShell.state = 0;
        GameEngine.online = false;
        try
        {
            int queued = stackTop();
            game = GameTest.start(new Intent().putExtra("EnableOnline", "http://127.0.0.1:" + server.getAddress().getPort() + "/"));
            // The trailing slash from the extra is not kept in baseUrl.
            assertEquals("http://127.0.0.1:" + server.getAddress().getPort(), get(ApiTables.class, "baseUrl"));
            int[] ids = (int[])get(ApiTables.class, "stackIds");
            // Start-up pushes exactly two ids, onlineEnable and then onlineStatus, directly above
            // the old stack top.
            assertEquals(queued + 2, stackTop());
            assertEquals(Endpoints.onlineEnable, ids[queued]);
            assertEquals(Endpoints.onlineStatus, ids[queued + 1]);
            assertTrue(GameTest.waitFor(() -> GameEngine.online, 10000));
            assertEquals(2, GameShell.state);
            assertNotNull(Renderable.userAgent);
            // Exactly one request reaches the server: a GET carrying the activity's user agent.
            assertEquals(List.of("GET " + Renderable.userAgent), agents);
            assertNull(GLLib.error);
        }
        finally
        {
            // Runs even when an assertion fails, so no server or game outlives the test.
            server.stop(0);
            GameTest.stop(game);
            GameEngine.online = false;
            GameShell.state = 0;
        }
    }

    private static int stackTop() throws Exception
    {
        return (Integer)get(ApiTables.class, "stackTop");
    }

    /** Job 10: reserved characters become % and lowercase hex, everything else passes. */
    @Test
    public void escapeString()
    {
        // Each of these ten characters becomes % plus two lowercase hex digits; for example a
        // space gives %20 and { gives %7b.
        assertEquals("%20%7b%7d%3a%2a%2c%7c%22%2b%2d", ApiTables.escapeString(" {}:*,|\"+-"));
        assertEquals("a%20b%2bc", ApiTables.escapeString("a b+c"));
        // Letters, digits and % _ . / pass unchanged, so an existing % is not escaped again.
        assertEquals("Az09%_./", ApiTables.escapeString("Az09%_./"));
    }

    /** Job 11: a session reports online once, a null session changes nothing, resetConnection signs out. */
    @Test
    public void loginStateWithShell()
    {
        try
        {
            GameShell.state = 0;
            // mode is set to 3 so the test can show that resetConnection leaves it alone.
            GameShell.mode = 3;
            assertFalse(NetworkStatus.consumeOnlineTransition());
            // A null session while offline leaves state at 0 and reports no transition.
            NetworkStatus.setSession(null);
            assertEquals(0, GameShell.state);
            assertFalse(NetworkStatus.consumeOnlineTransition());

            // A session sets state to 2; the transition is reported once, and the second consume
            // returns false.
            NetworkStatus.setSession("session-1");
            assertEquals(2, GameShell.state);
            assertTrue(NetworkStatus.consumeOnlineTransition());
            assertFalse(NetworkStatus.consumeOnlineTransition());
            // A null session after going online reports nothing, but a later session reports a
            // transition again.
            NetworkStatus.setSession(null);
            assertFalse(NetworkStatus.consumeOnlineTransition());
            NetworkStatus.setSession("session-2");
            assertTrue(NetworkStatus.consumeOnlineTransition());

            // Signing out sets state back to 0 and leaves mode unchanged.
            NetworkStatus.resetConnection();
            assertEquals(0, GameShell.state);
            assertEquals(3, GameShell.mode);
            assertFalse(NetworkStatus.consumeOnlineTransition());
        }
        finally
        {
            GameShell.state = 0;
            GameShell.mode = 0;
        }
    }

    /** Job 12: the activity puts the WebView's agent in Renderable.userAgent; a failing WebView gives GL_EMU_001. */
    @Test
    public void userAgentFromWebViewOrFallback() throws Exception
    {
        // userAgent and context are statics shared with other tests, so the finally block restores
        // both.
        String saved = Renderable.userAgent;
        Field context = Renderable.class.getDeclaredField("context");
        context.setAccessible(true);
        Renderable.userAgent = null;
        Renderable activity = create(null);
        try
        {
            // Running the main looper's pending tasks lets the activity store the WebView agent.
            shadowOf(Looper.getMainLooper()).idle();
            String agent = new WebView(activity).getSettings().getUserAgentString();
            assertNotNull(agent);
            assertEquals(agent, Renderable.userAgent);

            // With the static context cleared, running UserAgentLoader directly stores the
            // fallback "GL_EMU_001".
            context.set(null, null);
            Constructor<?> loader = Class.forName("com.solsatra.android.wrapper.UserAgentLoader").getDeclaredConstructor();
            loader.setAccessible(true);
            ((Runnable)loader.newInstance()).run();
            assertEquals("GL_EMU_001", Renderable.userAgent);
        }
        finally
        {
            context.set(null, activity);
            Renderable.userAgent = saved;
        }
    }
}
