/*
 * Tests the serial adapter against a socat pseudo-terminal pair, with each test acting as the
 * device on end B. Setup starts socat, points the RXTX port-list property at both links and builds
 * the adapter. A test then opens A, binds the piped streams and starts the adapter thread, in that
 * order, and reads or writes B as a plain file. Teardown interrupts the thread, closes the port
 * and stops socat. The helpers poll with a 5 s limit, so a hang fails an assertion instead of
 * blocking.
 */
package rs232;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

/**
 * Jeder Test spielt das Geraet am Ende B eines socat-pty-Paares; der Adapter oeffnet das Ende A.
 * Laeuft mit stubs/lsr_stub.c in LD_PRELOAD (siehe pom.xml).
 */
public class JavaxSerialPortAdapterTest
{
    /**
     * Each test gets its own directory for the A and B links, deleted afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Replaced when a test restarts the device with a different second end.
     */
    private Process socat;
    private String port_a, port_b;
    private JavaxSerialPortAdapter adapter;
    /**
     * from_port receives what arrives at A; control carries two-byte commands; to_port takes the
     * bytes to be sent.
     */
    private PipedInputStream from_port;
    private PipedOutputStream control, to_port;
    private Thread thread;

    /** startet socat mit dem Ende A (pty) und dem angegebenen zweiten Ende */
    private void start_device(String other_end) throws Exception
    {
        // socat creates the link only once the pty exists, so the adapter is built only after the
        // wait below sees the file.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port_a, other_end).inheritIO().start();
        wait_until(() -> Files.exists(Paths.get(port_a)));
        // Set before the adapter is constructed; lists_the_named_ports expects exactly A then B,
        // in the order written here.
        System.setProperty("gnu.io.rxtx.SerialPorts", port_a + ":" + port_b);
        adapter = new JavaxSerialPortAdapter(Locale.ENGLISH);
    }

    /** oeffnet A, verbindet die Pipes und startet den Thread */
    private void start_adapter(byte speed, byte pause) throws Exception
    {
        adapter.open_port("test", port_a, 1000);
        bind();
        thread = adapter.start_thread(speed, pause);
    }

    private void bind() throws IOException
    {
        from_port = new PipedInputStream();
        control = new PipedOutputStream();
        // bind_streams returns the pipe the adapter reads outgoing data from; connecting to_port
        // to it makes writes here reach the port.
        to_port = new PipedOutputStream(adapter.bind_streams(from_port, control));
    }

    @Before public void pair() throws Exception
    {
        port_a = new File(folder.getRoot(), "A").getPath();
        port_b = new File(folder.getRoot(), "B").getPath();
        // The default device is a second pty at B, so tests can open B as an ordinary file.
        start_device("pty,raw,echo=0,link=" + port_b);
    }

    @After public void stop() throws Exception
    {
        // thread stays null in tests that never start it; the join is limited so a stuck thread
        // cannot hang teardown.
        if (thread != null) { thread.interrupt(); thread.join(5000); }
        adapter.close_port();
        socat.destroy();
        socat.waitFor();
    }

    private static void wait_until(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean())
        {
            // Once the deadline has passed this fails with "timed out", turning a condition that
            // never holds into a failure after about 5 s.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** liest genau n Bytes, wartet dabei hoechstens 5 s */
    private static byte[] read(InputStream in, int n) throws Exception
    {
        byte[] data = new byte[n];
        int got = 0;
        long end = System.currentTimeMillis() + 5000;
        while (got < n && System.currentTimeMillis() < end)
        {
            // Reads only what available reports, capped at the bytes still missing, so no read
            // blocks past the deadline; for n=40 with 25 and then 20 available, it reads 25, then
            // min(20,15)=15.
            if (in.available() > 0) got += in.read(data, got, Math.min(in.available(), n - got));
            else Thread.sleep(10);
        }
        // If the deadline ran out, got is below n and the test fails here.
        assertEquals(n, got);
        return data;
    }

    private String stty_speed()
    {
        try
        {
            // Prints the current baud rate of A as decimal text, for example "9600".
            Process p = new ProcessBuilder("stty", "-F", port_a, "speed").start();
            return new String(p.getInputStream().readAllBytes()).trim();
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    private static byte[] bytes(int n, int first)
    {
        byte[] data = new byte[n];
        // The byte cast wraps, so bytes(200, 0) holds 0..127 followed by -128..-57.
        for (int i = 0; i < n; i++) data[i] = (byte) (first + i);
        return data;
    }

    @Test public void lists_the_named_ports() throws Exception
    {
        assertEquals(Arrays.asList(port_a, port_b), adapter.get_port_list());
    }

    @Test public void opens_a_port_and_names_an_unknown_one() throws Exception
    {
        String unknown = new File(folder.getRoot(), "nope").getPath();
        try
        {
            adapter.open_port("test", unknown, 100);
            fail("opened an unknown port");
        } catch (Exception e) { assertTrue(e.getMessage(), e.getMessage().contains(unknown)); }
        // A close after a failed open must not throw, and A must still open afterwards.
        adapter.close_port();    // nach dem misslungenen Oeffnen: nichts geschieht

        adapter.open_port("test", port_a, 1000);
    }

    /**
     * With 20-byte blocks, 45 bytes give two full blocks: 40 bytes reach B, and the last 5 stay in
     * the input pipe, so B stays silent and the pipe is not empty.
     */
    @Test public void sends_full_blocks_only() throws Exception
    {
        start_adapter(AbstractSerialPortAdapter.SPEED_9600, AbstractSerialPortAdapter.PAUSE_40);
        try (FileInputStream device = new FileInputStream(port_b))
        {
            to_port.write(bytes(45, 0));
            to_port.flush();
            assertArrayEquals(bytes(40, 0), read(device, 40));
            Thread.sleep(200);
            assertEquals(0, device.available());
            assertFalse(adapter.input_pipe_is_empty());
        }
    }

    @Test public void output_buffer_is_empty_again_after_a_send() throws Exception
    {
        start_adapter(AbstractSerialPortAdapter.SPEED_9600, AbstractSerialPortAdapter.PAUSE_40);
        // The buffer must first be seen empty, so the loop below detects the change caused by this
        // send and not the state before run starts.
        wait_until(adapter::output_buffer_is_empty);    // run() ist eingerichtet
        to_port.write(bytes(20, 0));
        to_port.flush();
        long end = System.currentTimeMillis() + 5000;
        while (adapter.output_buffer_is_empty()) assertTrue("never false", System.currentTimeMillis() < end);
        wait_until(adapter::output_buffer_is_empty);
    }

    /**
     * The 3 bytes written before start_thread wait on A's receive side and must still be
     * delivered, followed by 5 more sent while the thread runs.
     */
    @Test public void receives_bytes_also_those_before_the_start() throws Exception
    {
        adapter.open_port("test", port_a, 1000);
        try (FileOutputStream device = new FileOutputStream(port_b))
        {
            device.write(bytes(3, 1));
            Thread.sleep(200);
            bind();
            thread = adapter.start_thread(AbstractSerialPortAdapter.SPEED_9600, AbstractSerialPortAdapter.PAUSE_40);
            assertArrayEquals(bytes(3, 1), read(from_port, 3));
            device.write(bytes(5, 4));
            assertArrayEquals(bytes(5, 4), read(from_port, 5));
        }
    }

    @Test public void echo_while_sending_comes_back_whole() throws Exception
    {
        socat.destroy();
        socat.waitFor();
        // PIPE makes socat echo everything written to A back to A, so the 200 bytes must return in
        // full while sending is still going on.
        start_device("PIPE");
        start_adapter(AbstractSerialPortAdapter.SPEED_19200, AbstractSerialPortAdapter.PAUSE_40);
        to_port.write(bytes(200, 0));
        assertArrayEquals(bytes(200, 0), read(from_port, 200));
    }

    @Test public void control_commands_set_speed_and_pause() throws Exception
    {
        start_adapter(AbstractSerialPortAdapter.SPEED_9600, AbstractSerialPortAdapter.PAUSE_40);
        wait_until(() -> stty_speed().equals("9600"));
        assertEquals(40, adapter.get_output_pause());

        // A command is two bytes: the command code, then one of the speed or pause constants as
        // its argument.
        control.write(new byte[] {AbstractSerialPortAdapter.CMD_SET_SPEED, AbstractSerialPortAdapter.SPEED_19200});
        control.write(new byte[] {AbstractSerialPortAdapter.CMD_SET_PAUSE, AbstractSerialPortAdapter.PAUSE_200});
        wait_until(() -> stty_speed().equals("19200"));
        wait_until(() -> adapter.get_output_pause() == 200);
        // Valid commands leave the thread running, unlike an unknown code.
        assertTrue(thread.isAlive());
    }

    @Test public void start_with_pause_25() throws Exception
    {
        start_adapter(AbstractSerialPortAdapter.SPEED_9600, AbstractSerialPortAdapter.PAUSE_25);
        assertEquals(25, adapter.get_output_pause());
    }

    @Test public void unknown_command_stops_the_thread() throws Exception
    {
        start_adapter(AbstractSerialPortAdapter.SPEED_9600, AbstractSerialPortAdapter.PAUSE_40);
        // 0x7f is none of the command codes; the thread must end with an IOException in slot 0.
        control.write(new byte[] {0x7f, 0});
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertTrue(adapter.get_exceptions()[0] instanceof IOException);
    }

    @Test public void error_while_receiving_stops_the_thread() throws Exception
    {
        // der Empfaenger ist weg, das Schreiben in die Pipe scheitert: mit Daten vor dem Start ...
        adapter.open_port("test", port_a, 1000);
        try (FileOutputStream device = new FileOutputStream(port_b))
        {
            device.write(1);
            Thread.sleep(200);
            bind();
            // The reader is closed before the start, so passing on the byte already waiting at A
            // fails.
            from_port.close();
            thread = adapter.start_thread(AbstractSerialPortAdapter.SPEED_9600, AbstractSerialPortAdapter.PAUSE_40);
            thread.join(10000);
            assertFalse(thread.isAlive());
            assertTrue(adapter.get_exceptions()[0] instanceof IOException);

            // ... und mit Daten waehrend des Laufs
            adapter.open_port("test", port_a, 1000);
            bind();
            thread = adapter.start_thread(AbstractSerialPortAdapter.SPEED_9600, AbstractSerialPortAdapter.PAUSE_40);
            // Waiting here makes the byte below arrive while the run is active rather than before
            // it.
            wait_until(adapter::output_buffer_is_empty);    // der Listener ist eingerichtet
            from_port.close();
            device.write(1);
            thread.join(10000);
            assertFalse(thread.isAlive());
            // Only presence is checked here, not the exception type.
            assertNotNull(adapter.get_exceptions()[0]);
        }
    }

    @Test public void interrupt_ends_the_thread_and_a_second_run_sends() throws Exception
    {
        start_adapter(AbstractSerialPortAdapter.SPEED_9600, AbstractSerialPortAdapter.PAUSE_40);
        thread.interrupt();
        thread.join(5000);
        assertFalse(thread.isAlive());
        // -1 shows the adapter closed the receiving pipe, and both slots being null shows an
        // interrupt counts as a normal end.
        assertEquals(-1, from_port.read());
        assertArrayEquals(new Exception[] {null, null}, adapter.get_exceptions());

        // zweiter Lauf auf derselben offenen Schnittstelle
        bind();
        // A second thread on the still-open port must send again; 20 bytes make one full block.
        thread = adapter.start_thread(AbstractSerialPortAdapter.SPEED_9600, AbstractSerialPortAdapter.PAUSE_40);
        try (FileInputStream device = new FileInputStream(port_b))
        {
            to_port.write(bytes(20, 0));
            assertArrayEquals(bytes(20, 0), read(device, 20));
        }
    }
}
