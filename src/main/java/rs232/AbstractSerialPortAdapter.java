package rs232;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Vector;

/** <p>
 *  Die Klasse AbstractSerialPortAdapter bildet ein
 *  Template fuer Adapter auf eine konkrete Implementierung der RS232-Schnittstelle.
 * </p>
 *
 * @see Thread
 */

public abstract class AbstractSerialPortAdapter extends Thread {
	  /**
	   * These identification strings are constants only; nothing in this library reads them.
	   */
	  public static final String	ID			= "$Id: AbstractSerialPortAdapter.java 283 2013-01-16 16:35:33Z devuser $";
	  public static final String	HEAD_URL	= "$HeadURL: file:///home/devuser/shared/T4-2/devuser/SVN_Repository/SVN_1_4/SKM/trunk/NBP/SKM/src/org/example/SKM/lib/rs232/rs232/AbstractSerialPortAdapter.java $";
	  public static final String	REVISION	= "$Rev: 283 $";

    // Byte welches das naechste Byte des Command-Protocols als Geschwindigkeitsparameter interpretiert
    public static final byte CMD_SET_SPEED		= 0x00000001;

    // Geschwindigkeitsparameter:
    public static final byte SPEED_9600	= 0x00000060;	// = 9600 baud
      /**
       * Speed bytes are the parameter that follows CMD_SET_SPEED. The receiver compares them
       * exactly, so any other byte value makes it fail rather than round to a supported speed.
       */
      public static final byte SPEED_19200	= 0x00000013;	// = 19200 baud

    // Byte welches das naechste Byte des Command-Protocols als Pause-Parameter interpretiert
    public static final byte CMD_SET_PAUSE		= 0x00000002;

    // Pausenparameter:
    public static final byte PAUSE_40		= 0x00000028;	// = 40ms Pause zwischen Bloecken zu 20 Bytes
    /**
     * The pause is the sleep after every full 20-byte block. At 40 ms at most 25 blocks, that is
     * 500 bytes, leave per second, not counting transmit time.
     */
    public static final byte PAUSE_25		= 0x00000019;	// = 25ms Pause zwischen Bloecken zu 20 Bytes
    /**
     * A parameter byte is always read right after its command byte, so a parameter value may equal
     * a command code without being taken for a command.
     */
    public static final byte PAUSE_200		= 0x00000014;	// = 200ms Pause zwischen Bloecken zu 20 Bytes


  /**
   * liefert eine Liste der am Computer vorhandenen seriellen Schnittstellen zurueck.
   *
   * @return Vector mit den Namen der seriellen Schnittstellen
   *
   * @throws Exception 	Wenn die Schnittstellen nicht ermittelt werden koennen.
   *
   * @see Exception
   * @see Vector
   */
  public abstract Vector get_port_list() throws Exception;

  /**
   * Oeffnet eine angegebene, am Computer vorhandene serielle Schnittstelle.
   *
   * @param application_name	Name der Anwendung, die die Schnittstelle oeffnet
   * @param portname		Name der im Computer gegebenen RS232
   * @param timeout		timeout im Millisekunden
   *
   * @throws Exception 	Wenn die Schnittstelle nicht geoeffnet werden kann
   *
   * @see Exception
   * @see String
   */
  public abstract void open_port(final String application_name, final String portname, final int timeout) throws Exception;

  /**
   * startet ein Thread, der das Prinzip des consumer-producer verfolgt.
   * Auf den Seite des consumers werden alls eingegangene daten an den Streams der seriellen Schnittstelle gesendet
   * und auf den Seite des producers wird auf die bind_streams() Uebergabeparameter-Typen gesucht.
   *
   * @param speed Konstante fuer die Geschwindigkeit. Z.B. {@link #SPEED_9600}
   * @param pause Konstante fuer die Pause-Laenge. Z.B. {@link #PAUSE_25}
   *
   * @return Thread
   */
  public abstract Thread start_thread(byte speed, byte pause);

  /**
   * Verbindet die Streams dieses Threads mit den PipedStreams des Parameters
   *
   * @throws IOException Bei einem unerwarteten Fehler
   *
   * @see IOException
   */
  public abstract PipedInputStream bind_streams(PipedInputStream inp_stream, PipedOutputStream outp_stream) throws IOException;

  /**
   * Schliesst die serielle Schnittstelle
   */
  public abstract void close_port();

  /**
   * Ermittelt, u.a. in einer Implementierung, die durch den Thread aufgetretene Ausnahmen
   *
   * @return Exception [] -- 2 Exceptions
   */
  public abstract Exception[] get_exceptions();

  /**
   *  liefert die Pausenlaenge zwischen den Ausgaben in Millisekunden.
   *  @return int Pausenlaenge
   **/
  public abstract int get_output_pause();

  /**
   *  ermittelt den Zustand des Signals output_buffer_empty.
   *  @return boolean Zustand
   **/
  public abstract boolean output_buffer_is_empty();

  /**
   *  ermittelt den Zustand des Signals input_pipe_empty.
   *  @return boolean Zustand
   **/
  public abstract boolean input_pipe_is_empty();

}
