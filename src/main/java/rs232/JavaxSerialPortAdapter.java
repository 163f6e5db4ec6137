package rs232;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.swing.JOptionPane;

/** <p>
 *  Die Klasse JavaxSerialPortAdapter bildet einen Thread, ueber den ein Adapter fuer Java RS232 Schnittstelle entsteht.
 * </p>
 *
 * @see Thread
 * @see AbstractSerialPortAdapter
 * @see SerialPortEventListener
 */
public class JavaxSerialPortAdapter extends AbstractSerialPortAdapter implements SerialPortEventListener
{
	  public static final String	ID			= "$Id: JavaxSerialPortAdapter.java 283 2013-01-16 16:35:33Z devuser $";
	  public static final String	HEAD_URL	= "$HeadURL: file:///home/devuser/shared/T4-2/devuser/SVN_Repository/SVN_1_4/SKM/trunk/NBP/SKM/src/org/example/SKM/lib/rs232/rs232/JavaxSerialPortAdapter.java $";
	  public static final String	REVISION	= "$Rev: 283 $";


	  /** schaltet detailierte Ausgabe im den Test_Fenster an und ab */
	  public static boolean _DEBUG_ = false;


	    /** die geoeffnete serielle Schnittstelle */
	    private SerialPort serialPort;
	    /** der eingehende Stream */
	    private InputStream inp_stream  = null;
	    /** der ausgehende Stream */
	    private OutputStream outp_stream  = null;
	    /** der eingehende Stream */
	    private PipedInputStream p_inp_stream  = null;
	    /** der ausgehende Stream */
	    private PipedOutputStream p_outp_stream  = null;
	    /** ein zusaetzlicher eingehender Stream fuer Kontroll- und Parametrierungsbefehle */
	    private PipedInputStream p_inp_control_stream;
	    private byte[] readBuffer;
	    private Thread readThread;
	    private int sp_speed;
	    private Exception return_exception;	//setzt nur, wenn eine Ausnahme im Thread oder beim Lesen aufgetreten ist
	    private Exception return_exception2;	//setzt nur, wenn eine Ausnahme beim Schliessen der Streams aufgetreten ist


  /**
   * Erzeugt ein RXTX_Adapter-Object (Thread)
   *
   * @param 	locale	Lokale fuer Meldungen
   *
   * @see 		Locale
   */
  public JavaxSerialPortAdapter(Locale locale)
  {
    inp_stream  = null;
    outp_stream  = null;
    p_inp_stream  = null;
    p_outp_stream  = null;

    // The bundle and the formatter are static, so the locale of the most recently constructed
    // adapter applies to every instance's messages.
    rbt  = ResourceBundle.getBundle("rs232/JavaxSerialPortAdapter", locale);
    formatter.setLocale(locale);
  } // ende function JavaxSerialPortAdapter(Locale locale)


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
    @Override
  public Vector get_port_list() throws Exception
  {
    // alle im System vorhandenen Ports ermitteln und die seriellen in eine Liste aufnehmen
    Enumeration portList = null;
    Vector list = new Vector();
    try {
        portList = CommPortIdentifier.getPortIdentifiers();
    } catch (Exception ex) {
        // The user is shown the error, and the original exception is rethrown unchanged.
        JOptionPane.showMessageDialog(null, "CommPortIdentifier.getPortIdentifiers() "+ex.toString(), "EXCEPTION???", JOptionPane.WARNING_MESSAGE);
        throw ex;
    }

    if (portList == null){
    	JOptionPane.showMessageDialog(null, "CommPortIdentifier.getPortIdentifiers() returns null", "FAILED???", JOptionPane.WARNING_MESSAGE);
    }

    while (portList.hasMoreElements()) {
      CommPortIdentifier portId = (CommPortIdentifier) portList.nextElement();

    	// wenn dieser id ein serial port-id ist
      if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
          // so wird er in die liste rein genommen
        	  list.addElement( portId.getName());
      }
    }

    return list;
  } //Ende Method public Vector get_port_list()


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
    @Override
  public void open_port(final String application_name, final String portname, final int timeout) throws Exception
    {
        // den Port direkt ueber seinen Namen ermitteln
        CommPortIdentifier compId = null;
        try
        {
        	// An unknown name is rethrown as a plain Exception whose localized text gets the port
        	// name as {0} and the cause text as {1}.
        	compId = CommPortIdentifier.getPortIdentifier(portname);
        }
	    catch (NoSuchPortException e)
        {
	         if(_DEBUG_) e.printStackTrace();
	        Object[] messageArguments = {portname, e.getLocalizedMessage()};
	 	    formatter.applyPattern(rbt.getString("no_such_port"));
	 	    throw new Exception(formatter.format(messageArguments));
        }

    	try
        {  // open serial port, and use application_name for the appName.
    		// open waits up to timeout milliseconds for another owner to release the port before
    		// throwing PortInUseException.
    		serialPort = (SerialPort)compId.open(application_name, timeout);

    		if(_DEBUG_) System.out.println(portname+" geoeffnet");
        } catch (PortInUseException e1) {
	        if(_DEBUG_) e1.printStackTrace();
	        Object[] messageArguments = {portname, e1.getLocalizedMessage()};
	 	    formatter.applyPattern(rbt.getString("port_is_in_use_or_no_such_port"));
	 	    throw new Exception(formatter.format(messageArguments));
    	}

        //Finally, we need to get the streams from the newly opened port.
        try
        {
        	// The port streams are fetched once here; run() and serialEvent use these same
        	// objects.
        	inp_stream = serialPort.getInputStream();
        } catch (IOException e2) {
	        if(_DEBUG_) e2.printStackTrace();
	        throw new Exception(e2);
        }

        try
        {
        	outp_stream = serialPort.getOutputStream();
        } catch (IOException e3) {
	        if(_DEBUG_) e3.printStackTrace();
	        throw new Exception(e3);
        }
    }


  /**
   * startet ein Thread, der das Prinzip des consumer-productor verfolgt.
   * Auf den Seite des consumers werden alls eingegangene daten an den Streams der seriellen Schnittstelle gesendet
   * und auf den Seite des productors wird auf die bind_streams() Uebetgabeparameter-Typen gesucht.
   *
   * @param speed Konstante fuer die Geschwindigkeit. Z.B. {@link #SPEED_9600}
   * @param pause Konstante fuer die Pause-Laenge. Z.B. {@link #PAUSE_25}
   *
   * @return Thread
   *
   * @see SerialPortEventListener
   */
    @Override
  public Thread start_thread(byte speed, byte pause)
    {
    	// Any speed byte other than SPEED_9600 selects 19200 baud. PAUSE_25 selects 25 ms, PAUSE_40
    	// 40 ms, and any other pause byte 200 ms.
    	this.sp_speed = ( speed==SPEED_9600 ?  9600 :  19200);
    	this.set_output_pause( pause==PAUSE_25 ?  25 : pause==PAUSE_40 ?  40 :  200);

	  	// run() executes on this new Thread, not on this object's own thread. Its interrupt flag
	  	// is what ends the main loop and the byte copy in serialEvent.
	  	this.readThread = new Thread(this);
      	this.readThread.start();

    	return this.readThread;
    }	// end function start_thread(byte speed, byte pause)


    /**
     * die main Methode dieses Threads
     */
    @Override
    public void run()
    {
    	byte rsv_cmd;
    	  if(_DEBUG_)
    	  {
	  		System.out.println("JavaxSerialPortAdapter_thread gestartet");
    	  }

	  	return_exception = null;
	  	return_exception2 = null;
        try
        {
            // Daten, die schon vor dem Registrieren des Listeners angekommen sind, einmal verarbeiten
            if ( this.inp_stream.available() > 0 )
            {
            	// Bytes that reached the port before the listener is registered raise no event, so
            	// a DATA_AVAILABLE event is built by hand to move them into the pipe now rather
            	// than at the next incoming byte.
            	this.serialEvent( new SerialPortEvent( this.serialPort, SerialPortEvent.DATA_AVAILABLE, true, false));
            	// A read error there has already closed the port and the pipes and stored the error.
            	if ( return_exception != null ) return;
		    }

        	// The listener and the notifications are registered before the port parameters are
        	// set. A failure in any of these steps ends run() through the outer catches.
        	this.serialPort.addEventListener (this);
        	this.serialPort.notifyOnDataAvailable (true);
        	// Meldung, sobald der Ausgabepuffer leer ist
        	this.serialPort.notifyOnOutputEmpty (true);

			// 8 data bits, 1 stop bit, no parity, at the speed chosen in start_thread.
			this.serialPort.setSerialPortParams(this.sp_speed, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

			set_output_buffer_is_empty(true);
			do
			{
				try
				{
					// Steuerbefehle aus dem Kontroll-Stream lesen
					if ( p_inp_control_stream.available() > 0 )
					{
						// The control protocol is two bytes: a command byte, then exactly one
						// parameter byte. An unknown command or parameter throws, which stops the
						// loop.
						rsv_cmd = (byte) p_inp_control_stream.read();

						if (rsv_cmd==CMD_SET_SPEED)
						{
							// kurz warten, falls der Parameter noch nicht angekommen ist
							if ( p_inp_control_stream.available() < 1 )
							{
								try
								{
									// This sleeps 0 ms plus 250 ns, giving the writer a moment to
									// deliver the parameter byte. If it is still missing
									// afterwards, that is an error.
									Thread.sleep(0, 250);
								}
								catch (InterruptedException ie) {
									// Catching InterruptedException clears the interrupt flag, so
									// it is set again here for the loop condition to see it.
									readThread.interrupt();
								}
							}
							if ( p_inp_control_stream.available() < 1 )
							{
								throw new IOException("SKM Internal Error: There were some problems by switsh speed for COM port occurred.");
							}

							byte new_speed = (byte) p_inp_control_stream.read();

							if (new_speed==SPEED_9600)
							{
								this.sp_speed = 9600;
								this.serialPort.setSerialPortParams( this.sp_speed, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

								if(_DEBUG_)	System.out.println( "es wurde auf 9600 baud umgeschaltet.");

							}
							else if (new_speed==SPEED_19200)
							{
								this.sp_speed = 19200;
								this.serialPort.setSerialPortParams( this.sp_speed, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

								if(_DEBUG_)	System.out.println( "es wurde auf 19200 baud umgeschaltet.");

							}
							else
							{
								throw new IOException("SKM Internal Error: Try to switsh to one not supported speed.");
							}
						}
						else if (rsv_cmd==CMD_SET_PAUSE)
						{
							// kurz warten, falls der Parameter noch nicht angekommen ist
							if ( p_inp_control_stream.available() < 1 )
							{
								try
								{
									Thread.sleep(0, 250);
								}
								catch (InterruptedException ie) {
									readThread.interrupt();
								}
							}
							if ( p_inp_control_stream.available() < 1 )
							{
								throw new IOException("SKM Internal Error: There were some problems by switsh pause time for COM port occurred.");
							}
							byte new_pause = (byte) p_inp_control_stream.read();
							if (new_pause==PAUSE_25)
							{
								this.set_output_pause(25);
								if(_DEBUG_)	System.out.println( "es wurde auf 25ms Pause umgeschaltet.");
							}
							else if (new_pause==PAUSE_40)
							{
								this.set_output_pause(40);
								if(_DEBUG_)	System.out.println( "es wurde auf 40ms Pause umgeschaltet.");
							}
							else if (new_pause==PAUSE_200)
							{
								this.set_output_pause(200);
								if(_DEBUG_)	System.out.println( "es wurde auf 200ms Pause umgeschaltet.");
							}
							else
							{
								throw new IOException("SKM Internal Error: Try to switsh to one not supported pause length.");
							}
						}
						else
						{
							throw new IOException("SKM Internal Error: Command \""+ rsv_cmd + "\" is unknown.");
						}
					} // Ende if ( p_inp_control_stream.available() > 0 )

	    			// This flag counts any waiting bytes, including fewer than 20 that will not be
	    			// sent yet.
	    			if (p_inp_stream.available()>0)
	    			{
	    				set_input_pipe_is_empty(false);
	    			}
	    			else
	    			{
	    				set_input_pipe_is_empty(true);
	    			}
	    			// Only full 20-byte blocks are sent. With 45 bytes waiting, two blocks (40
	    			// bytes) go out with a pause after each (2 × 40 ms = 80 ms at PAUSE_40), and 5
	    			// bytes stay in the pipe until at least 15 more arrive.
	    			if ( p_inp_stream.available() > 19 )
	    			{
						// Daten in Bloecken zu 20 Bytes an die Schnittstelle weiterleiten
						readBuffer = new byte[20];
	    				while ( p_inp_stream.available() > 19	)
	    				{
							p_inp_stream.read(readBuffer);
							outp_stream.write(readBuffer);
							// Pause zwischen den Bloecken
							try {
		        				Thread.sleep(get_output_pause());
		    				}
		        			catch (InterruptedException ie) {
								readThread.interrupt();
		        			}
	    				} // Ende while ( p_inp_stream.available() > 19 )
	    				// es wurde gesendet, der Ausgabepuffer ist nicht mehr leer
	    				set_output_buffer_is_empty(false);
	    			}
				} catch (IOException clv_IOEx) {
					clv_IOEx.printStackTrace();
					// Any I/O failure in the loop is stored for get_exceptions(), and the
					// interrupt then ends the loop on its next check.
					return_exception = clv_IOEx;
					readThread.interrupt();
				}

        		// kurz warten und danach pruefen, ob der Thread unterbrochen wurde
    			try {
        			// The loop pauses briefly before checking the interrupt flag again, so it
        			// keeps polling the pipes without a full-speed busy wait.
        			Thread.sleep(0, 250);
    			}
    			catch (InterruptedException ie)
    			{
					readThread.interrupt();
    			}
			} while ( ! readThread.isInterrupted() );	// Ende do Loop

    		// Notifications and the listener are removed before the pipes are closed, so
    		// serialEvent does not write into a closed pipe. The port itself stays open until
    		// close_port(). The interrupt flag is cleared first: removeEventListener() waits with
    		// join and would otherwise return at once without removing the listener.
    		Thread.interrupted();
    		serialPort.notifyOnDataAvailable(false);
    		serialPort.notifyOnOutputEmpty(false);
    		serialPort.removeEventListener();
    		try
        	{
    			p_outp_stream.close();
    			p_inp_stream.close();
    		} catch (IOException e) {
	            e.printStackTrace();
    	        return_exception2 = e;
    		}
    		if(_DEBUG_) System.out.println("JavaxSerialPortAdapter_thread beendet");

        } catch (TooManyListenersException tmle) {
            tmle.printStackTrace();
            return_exception = tmle;
            // Interrupting readThread after a setup failure also stops any byte copy running in
            // serialEvent.
            readThread.interrupt();
        } // end of try-catch
        catch (UnsupportedCommOperationException uze)
    	{
        	uze.printStackTrace();
	         return_exception = uze;
	         readThread.interrupt();
    	}

    	catch (Exception e)
		{
        	e.printStackTrace();
	         return_exception = e;
	         readThread.interrupt();

		} // end of try-catch
    }	// end method run()


  /**
   * Verbindet die Streams dieses Threads mit den PipedStreams des Parameters
   *
   * @param inp_stream	PipedInputStream -- empfaengt die von der Schnittstelle gelesenen Daten
   * @param outp_stream	PipedOutputStream -- liefert die Kontroll- und Parametrierungsbefehle
   *
   * @return PipedInputStream, dessen Daten an die Schnittstelle gesendet werden
   *
   * @throws IOException Bei einem unerwarteten Fehler
   *
   * @see IOException
   * @see PipedInputStream
   * @see PipedOutputStream
   */
    @Override
  public PipedInputStream bind_streams(PipedInputStream inp_stream, PipedOutputStream outp_stream) throws IOException
  {
    // Bytes read from the port are written into the caller's inp_stream. Control commands written
    // to the caller's outp_stream arrive on p_inp_control_stream. This must happen before
    // start_thread, because run() reads these streams.
    this.p_outp_stream = new PipedOutputStream(inp_stream);
    p_inp_control_stream = new PipedInputStream( outp_stream );

    // The returned pipe is unconnected; the caller connects a PipedOutputStream to it and writes
    // the data to be sent to the port.
    p_inp_stream =  new PipedInputStream();

    return p_inp_stream;

  } // ende function bind_streams(PipedInputStream inp_stream, PipedOutputStream outp_stream)


  /**
   * Schliesst die serielle Schnittstelle, falls sie geoeffnet wurde
   */
    @Override
	public void close_port()
	{
    	// Does nothing when no port was opened, so it may be called after a failed open_port.
    	if (serialPort != null)
        { serialPort.close();
	        if(_DEBUG_) System.out.println( serialPort.getName() + " geschlossen.");
	    } else if(_DEBUG_)
        {
		      System.out.println( "this.serialPort == null. Schliessen weggelassen.");
        }
    } // Ende function close_port()

    @Override
  public Exception[] get_exceptions()
  {
    // Index 0 holds a loop, read or setup failure, and index 1 a failure while closing the pipes.
    // A null entry means nothing failed, and both are reset at the start of every run.
    return new Exception[] {return_exception, return_exception2 };
  } // Ende function get_exceptions()


  /**
   * verarbeitet die Ereignisse der seriellen Schnittstelle
   *
   * @see SerialPort
   * @see SerialPortEvent
   */
  // Method inherited from SerialPortEventListener
    @Override
  public void serialEvent(SerialPortEvent serialEvent)
    {
        switch (serialEvent.getEventType()) {
            case SerialPortEvent.DATA_AVAILABLE:	//Ein Zeichen-Event
	            if(_DEBUG_) System.out.println( "DATA_AVAILABLE" );
                try
        		{
					byte[] readBuffer = new byte[1];	// eigener Puffer, run() benutzt das Feld readBuffer
					// byteweise von der Schnittstelle in die Pipe uebertragen
					while ( (inp_stream.available() > 0) && (! readThread.isInterrupted() ))
					{
			            if(_DEBUG_) System.out.println("1 Byte readed");
						inp_stream.read(readBuffer);
						p_outp_stream.write(readBuffer);
					}
        		} catch (IOException ioe) {
		    	// A read error tears down the same way as the end of run() and also closes the
		    	// port.
		    	serialPort.notifyOnDataAvailable(false);
		    	serialPort.notifyOnOutputEmpty(false);
		    	serialPort.removeEventListener();
		    	try
		    	{
		    		p_outp_stream.close();
		    		p_inp_stream.close();
		    	} catch (IOException e2) {
		    	        e2.printStackTrace();
		    	        return_exception2 = e2;
	    		}
		    	if(_DEBUG_) System.out.println("JavaxSerialPortAdapter_thread w. Exception beendet");

	            close_port();
	            ioe.printStackTrace();
	            return_exception = ioe;
	            readThread.interrupt();

	        } // Ende try
                break;
            case SerialPortEvent.CD:
            case SerialPortEvent.CTS:
            case SerialPortEvent.DSR:
            case SerialPortEvent.RI:
            case SerialPortEvent.BI:
            case SerialPortEvent.OE:
            case SerialPortEvent.FE:
            case SerialPortEvent.PE:
            // All line-status events above fall through to here and also mark the output buffer as
            // empty.
            case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
                // Ausgabepuffer als leer markieren
                set_output_buffer_is_empty(true);
	            break;
	        default:
                break;
        }
    }



    /**
     * 	Soll den Zugriff auf <tt>this.output_buffer_empty</tt> synchron machen.
     * 	@param status	value
     * 	@see #output_buffer_is_empty()
     */
    private synchronized void set_output_buffer_is_empty(boolean status)
      {
	// The flags are written by the loop and listener threads and read by callers, so all access
	// goes through synchronized methods.
	this.output_buffer_empty = status;
      }

    /**
     * 	Soll den Zugriff auf <tt>this.output_buffer_empty</tt> synchron machen.
     * 	@return boolean value
     * 	@see #set_output_buffer_is_empty(boolean)
     */
    @Override public synchronized boolean output_buffer_is_empty()
    {
      return this.output_buffer_empty;
    } // Ende method synchronized boolean output_buffer_is_empty()


    /**
     * 	Soll den Zugriff auf <tt>this.input_pipe_empty</tt> synchron machen.
     * 	@param status	value
     * 	@see #input_pipe_is_empty()
     */
    private synchronized void set_input_pipe_is_empty(boolean status)
      {
    	this.input_pipe_empty = status;
      }

    /**
     * 	Soll den Zugriff auf <tt>this.input_pipe_empty</tt> synchron machen.
     * 	@return boolean value
     * 	@see #set_input_pipe_is_empty(boolean)
     */
    @Override public synchronized boolean input_pipe_is_empty()
    {
      return this.input_pipe_empty;
    } // Ende method synchronized boolean input_pipe_is_empty()


    /**
     * 	Soll den Zugriff auf <tt>this.pausenlength</tt> synchron machen.
     * 	@param length_ms	int value
     * 	@see #get_output_pause()
     */
    private synchronized void set_output_pause(int length_ms)
    {
  	this.pausenlength = length_ms;
    } // Ende method synchronized void set_output_pause(int length_ms)


    /**
     * 	Soll den Zugriff auf <tt>this.pausenlength</tt> synchron machen.
     * 	@return int value
     * 	@see #set_output_pause(int)
     **/
    @Override public synchronized int get_output_pause()
    {
      return this.pausenlength;
    } // Ende method synchronized int get_output_pause()

    /** Pause in ms zwischen den Ausgaben der 20-Byte-Bloecke **/
    private int pausenlength=120;
    /** zeigt an, ob die Eingangs-Pipe leer ist **/
    private boolean input_pipe_empty;
    /** zeigt an, ob der Ausgabepuffer der Schnittstelle leer ist **/
    private boolean output_buffer_empty;
   	private static MessageFormat			formatter = new MessageFormat("");
	// Ressourcen fuer die Fehlermeldungen
  	private static ResourceBundle			rbt;
} // Ende class JavaxSerialPortAdapter
