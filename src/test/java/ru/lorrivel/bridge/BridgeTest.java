/*
 * Runs the app end to end under Robolectric against a BridgeServer relay on a free local port.
 * Each test launches MainActivity and hands the shared MyService binder to the shadow application
 * so bindings reach it. It then drives the Init and Console views and polls for results while
 * idling the main looper, since networking runs on other threads. A Pair socket joins the relay as
 * the second client with the same key, so pairing, text, pings, toasts and notifications can be
 * checked from both ends. tearDown closes the service and stops the relay so no sockets or threads
 * carry over.
 */
package ru.lorrivel.bridge;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import bridge.BridgeServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs, each run through MainActivity, Init, Console and MyService, against the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    BridgeServer relay;
    /**
     * One service per test; every launch binds this same instance, so a second screen sees the
     * first one's connection.
     */
    MyService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back with getPort; a 60-second ping period
        // means no ping arrives during a normal test.
        relay = new BridgeServer(0, 60000);
        service = Robolectric.buildService(MyService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        service.forceCloseServiceRequest();
        // Sends +#02 to every client still on the relay and closes it; tests that already stopped
        // the relay reach here with a closed server socket.
        relay.stop();
    }

    /** Launches the app while MyService is not running yet; then the host's part, as Robolectric creates
     * no service for startService or bindService: MyService is there for the bindings that follow. */
    ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Makes every binding to MyService receive this service's binder, so onServiceConnected
        // casts it to MyBinder and gets the test's service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(controller.get(), MyService.class), service.onBind(null));
        return controller;
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void enter(MainActivity activity, int id) {
        // Only a key-down is dispatched; the Enter tests pass with it alone.
        activity.findViewById(id).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    static void fill(MainActivity activity, int port, String key) {
        type(activity, R.id.init_IpField, "127.0.0.1");
        type(activity, R.id.init_PortField, "" + port);
        type(activity, R.id.init_KeyField, key);
    }

    static void connect(MainActivity activity, int port, String key) {
        fill(activity, port, key);
        activity.findViewById(R.id.init_ConnectButton).performClick();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline; each round sleeps 10 ms for the network threads, then idles the
        // main looper so posted UI updates land before the next check.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void waitForLog(MainActivity activity, String line) throws InterruptedException {
        waitFor(() -> text(activity, R.id.console_log).contains(line));
    }

    static void waitForState(MainActivity activity, String state, int progress) throws InterruptedException {
        waitFor(() -> text(activity, R.id.init_ConnectionStateText).equals(state));
        // Progress is read once, after the text matches: 50 goes with BRIDGE CONNECTED and 100
        // with PAIR CONNECTED.
        assertEquals(progress, ((ProgressBar) activity.findViewById(R.id.init_ConnectionState)).getProgress());
    }

    /** Under Robolectric SystemClock.sleep does not wait: once a connection fails, MyService retries at once
     * and floods the main looper, so this waits on the service's log and Disconnect comes before the looper runs. */
    void disconnectOnceLogged(MainActivity activity, String line) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Reads the service's own log on this thread without idling the looper, so the flood of
        // retry posts stays queued until Disconnect.
        while (!service.textMsgLog.toString().contains(line)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(1);
        }
        activity.findViewById(R.id.init_DisconnectButton).performClick();
        // Waits up to ten seconds for the network thread to end, so no retry adds to the log after
        // the idle below.
        service.thread.join(10000);
        // Delivers the queued log lines, so the console shows the line the service logged.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(activity, R.id.console_log).contains(line));
    }

    MainActivity connected(String key) throws InterruptedException {
        MainActivity activity = launch().get();
        connect(activity, relay.getPort(), key);
        // Connect starts and binds the service; AUTH OK in the console shows the relay accepted
        // the key.
        waitForLog(activity, "AUTH OK");
        return activity;
    }

    /** The computer in the game, on the relay with the app's key; it answers the relay's pings itself. */
    class Pair {
        final Socket socket;
        final InputStream in;

        Pair(String key) throws IOException {
            socket = new Socket("127.0.0.1", relay.getPort());
            // A missing message then fails the test with a timeout instead of hanging it.
            socket.setSoTimeout(10000);
            in = socket.getInputStream();
            // The relay reads the first message as KDR-<key> and pairs clients whose keys are
            // equal.
            send("KDR-" + key);
        }

        void send(String message) throws IOException {
            socket.getOutputStream().write((message + '\0').getBytes(UTF_8));
        }

        String next() throws IOException {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            // Messages end at a zero byte; for example the bytes '-','h','i',0 give "-hi". A -1
            // means the relay closed the socket and fails the test.
            for (int b = in.read(); b != 0; b = in.read()) {
                assertTrue("closed", b != -1);
                message.write(b);
            }
            return message.toString(UTF_8);
        }

        String read() throws IOException {
            for (String message = next(); ; message = next()) {
                if (!message.equals("+#00"))
                    return message;
                // Answering +#00 with +#01 keeps the relay from dropping this client; the ping
                // itself is skipped.
                send("+#01");
            }
        }
    }

    Pair paired(MainActivity activity, String key) throws Exception {
        Pair pair = new Pair(key);
        // The relay sends +#20 to both clients of a new pair, so the app should log PAIR FOUND.
        assertEquals("+#20", pair.read());
        waitForLog(activity, "PAIR FOUND");
        return pair;
    }

    @Test
    public void startShowsBothPages() {
        MainActivity activity = launch().get();
        for (int id : new int[] {R.id.init_IpField, R.id.init_PortField, R.id.init_KeyField, R.id.init_ConnectButton,
                R.id.init_DisconnectButton, R.id.init_ConnectionState, R.id.console_log, R.id.console_textInputLine})
            assertNotNull(activity.findViewById(id));
        assertEquals(0, activity.pager.getCurrentItem());
    }

    @Test
    public void connectWithEnterAuthenticatesAndSwipesToConsole() throws Exception {
        MainActivity activity = launch().get();
        fill(activity, relay.getPort(), "k1");
        enter(activity, R.id.init_KeyField);
        waitForLog(activity, "AUTH OK");
        waitForState(activity, "BRIDGE CONNECTED", 50);
        assertEquals(1, activity.pager.getCurrentItem());
        paired(activity, "k1"); // the relay paired it by the key it sent
    }

    @Test
    public void connectWithEmptyKeyOrPortDoesNothing() {
        MainActivity activity = launch().get();
        // Clears any earlier record, so a null below shows that none of the attempts that follow
        // started the service.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // The empty key is tried here; the port is emptied next, with the key set, and tried by
        // click and by Enter.
        connect(activity, relay.getPort(), "");
        type(activity, R.id.init_KeyField, "k1");
        type(activity, R.id.init_PortField, "");
        activity.findViewById(R.id.init_ConnectButton).performClick();
        enter(activity, R.id.init_KeyField);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // No network manager means the service never began a connection.
        assertNull(service.netManager);
    }

    @Test
    public void connectionFailureIsLoggedAndRetried() throws Exception {
        int closedPort;
        // The socket is closed at once, so nothing listens on the port and connecting to it is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Bound first, so the new address goes straight to the service instead of waiting as a
        // pending request.
        MainActivity activity = connected("k1"); // bound: a new address is handed on at once
        connect(activity, closedPort, "k1");
        // Two CONNECTION FAILED entries, the first with the key and address, show that the service
        // tried again.
        disconnectOnceLogged(activity, "CONNECTION FAILED\t key \"k1\"\t 127.0.0.1:" + closedPort + "\nCONNECTION FAILED");
    }

    @Test
    public void pairStatusFollowsTheRelay() throws Exception {
        MainActivity activity = connected("k1");
        // With no second client on the key, the relay answers the join with +#10.
        waitForLog(activity, "NO PAIR");
        Pair pair = paired(activity, "k1");
        waitForState(activity, "PAIR CONNECTED", 100);
        // Closing the socket makes the relay send +#21 to the app, which should fall back to
        // BRIDGE CONNECTED at 50.
        pair.socket.close();
        waitForLog(activity, "PAIR LOST");
        waitForState(activity, "BRIDGE CONNECTED", 50);
        // Stopping sends +#02; the app logs BRIDGE SHUTDOWN and keeps reconnecting, so Disconnect
        // stops it.
        relay.stop();
        disconnectOnceLogged(activity, "BRIDGE SHUTDOWN");
    }

    @Test
    public void consoleLineReachesThePair() throws Exception {
        MainActivity activity = connected("k1");
        Pair pair = paired(activity, "k1");
        // Because the first message the pair reads is the typed text, this empty Enter sent
        // nothing.
        enter(activity, R.id.console_textInputLine); // empty: nothing is sent
        type(activity, R.id.console_textInputLine, "hi there");
        enter(activity, R.id.console_textInputLine);
        // The app sends console text prefixed with '-', and the relay forwards it unchanged.
        assertEquals("-hi there", pair.read());
        waitForLog(activity, "Me>>  hi there");
        assertEquals("", text(activity, R.id.console_textInputLine));
    }

    @Test
    public void pairTextShowsInTheLog() throws Exception {
        MainActivity activity = connected("k1");
        paired(activity, "k1").send("-hello");
        // The pair's "-hello" shows in the log as hello on its own line, without the dash.
        waitForLog(activity, "\nhello\n");
    }

    @Test
    public void pingsAreAnswered() throws Exception {
        relay.stop();
        // Every 200 ms the relay pings each client and drops any that left the previous ping
        // unanswered.
        relay = new BridgeServer(0, 200); // a client that leaves a ping unanswered is dropped at the next
        connected("k1");
        Pair pair = new Pair("k1");
        assertEquals("+#20", pair.read());
        for (int i = 0; i < 3; i++) {
            // Had the relay dropped the app, this client would get +#21; three plain pings in a
            // row show the app stays.
            assertEquals("+#00", pair.next()); // not +#21: the app answered the pings before
            pair.send("+#01");
        }
        pair.send("+$00");
        // The app is expected to answer +$00 with +$01; read skips any ping between them.
        assertEquals("+$01", pair.read());
    }

    @Test
    public void pairToastIsShown() throws Exception {
        MainActivity activity = connected("k1");
        paired(activity, "k1").send("+$30 1 hello");
        waitFor(() -> "BRIDGE: hello".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pairNotificationIsPosted() throws Exception {
        MainActivity activity = connected("k1");
        Pair pair = paired(activity, "k1");
        // Three messages follow: a full one with id 5, a truncated JSON, and a full one with id 1.
        pair.send("+$31 {\"id\":\"5\",\"title\":\"T\",\"text\":\"X\",\"blinkTitle\":\"B\",\"urgent\":\"true\"}");
        pair.send("+$31 {\"id\":\"1\",\"title\":");
        pair.send("+$31 {\"id\":\"1\",\"title\":\"U\",\"text\":\"Y\"}");
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // The relay forwards the pair's messages in order over one socket, so once notification 2
        // exists the earlier two have been handled.
        waitFor(() -> shadowOf(nm).getNotification(2) != null);
        Notification notification = shadowOf(nm).getNotification(5);
        assertEquals("T", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("X", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The message marked urgent gets vibrate and sound; notification 2 gets no defaults.
        assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND, notification.defaults);
        assertEquals(0, shadowOf(nm).getNotification(2).defaults);
        assertEquals(3, shadowOf(nm).size()); // the service's own, 5 and 2: the bad JSON posted nothing
    }

    @Test
    public void disconnectStopsTheServiceAndClosesTheScreen() throws Exception {
        MainActivity activity = connected("k1");
        activity.findViewById(R.id.init_DisconnectButton).performClick();
        // All of these hold right after the click, with no looper idle, so Disconnect acts
        // synchronously.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1));
        assertTrue(service.netManager.socket.isClosed());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newScreenShowsTheRunningService() throws Exception {
        ActivityController<MainActivity> first = launch();
        connect(first.get(), relay.getPort(), "k1");
        waitForLog(first.get(), "AUTH OK");
        // Destroying the first screen unbinds it; the service keeps running and stays connected.
        first.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle(); // the user comes back later
        MainActivity activity = launch().get();
        // The fields on the new screen come from the running service, not from anything typed on
        // it.
        assertEquals("127.0.0.1", text(activity, R.id.init_IpField));
        assertEquals("" + relay.getPort(), text(activity, R.id.init_PortField));
        assertEquals("k1", text(activity, R.id.init_KeyField));
        // AUTH OK shows on the new screen's console as well as on the first one's.
        waitForLog(activity, "AUTH OK");
        waitForState(activity, "BRIDGE CONNECTED", 50);
    }
}
