import java.io.*;
import java.util.Locale;

import rs232.AbstractSerialPortAdapter;
import rs232.JavaxSerialPortAdapter;

/** Sendet die Standardeingabe an die serielle Schnittstelle args[0] und gibt aus, was zurueckkommt. */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        JavaxSerialPortAdapter adapter = new JavaxSerialPortAdapter(Locale.getDefault());
        System.out.println("Ports: " + adapter.get_port_list());
        adapter.open_port("Example", args[0], 2000);

        PipedInputStream from_port = new PipedInputStream();
        PipedInputStream to_port_pipe = adapter.bind_streams(from_port, new PipedOutputStream());
        PipedOutputStream to_port = new PipedOutputStream(to_port_pipe);
        Thread thread = adapter.start_thread(AbstractSerialPortAdapter.SPEED_9600, AbstractSerialPortAdapter.PAUSE_40);

        // was von der Schnittstelle kommt, ausgeben, bis der Adapter die Pipe schliesst
        Thread printer = new Thread(() -> {
            try { from_port.transferTo(System.out); } catch (IOException e) { e.printStackTrace(); }
        });
        printer.start();

        System.in.transferTo(to_port);
        to_port.flush();
        // nur volle Bloecke zu 20 Bytes gehen hinaus: den letzten abwarten, dann noch eine Pause
        while (to_port_pipe.available() > 19) Thread.sleep(10);
        Thread.sleep(2 * adapter.get_output_pause());

        thread.interrupt();
        thread.join();
        printer.join();
        for (Exception e : adapter.get_exceptions())
            if (e != null) System.out.println("Exception: " + e);
        adapter.close_port();
    }
}
