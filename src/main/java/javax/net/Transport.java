package javax.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;

//consider that remove abstract. 
public abstract class Transport {
	protected static final int SEND_DATA_LENGTH = 50;
	protected static final int RECEIVE_DATA_LENGTH = 50;
	
	private PipedInputStream in;
	private PipedOutputStream out;
	private PipedInputStream readOut;
	private PipedOutputStream writeIn;
	
	//consider that private --> protected
	protected DatagramSocket receiveDtgSock;
	protected DatagramSocket sendDtgSock;
	
	/**
	 * The receive socket is bound before sending starts. The subclass send() and receive() then
	 * each run on their own thread.
	 */
	public Transport(int myPort, String otherName, int otherPort) {
		prepareReceive(myPort);
		prepareSend(otherName, otherPort);
		
		//Start to send.
		Thread th = new Thread(new SendThread(this));
		th.start();
		
		//Start to receive
		th = new Thread(new ReceiveThread(this));
		th.start();
	}

	private void prepareSend(String otherName, int otherPort) {
		// TODO: consider that try-catch has been needed or not.
		try {
			sendDtgSock = new DatagramSocket();
      InetSocketAddress otherSockAddr = new InetSocketAddress(otherName, otherPort);
			//no bit errors on the sending socket
			sendDtgSock.setBiterror_rate(0.0);

			// Connecting lets address-less packets go to the peer.
			sendDtgSock.connect(otherSockAddr);
			
      out = new PipedOutputStream();
      readOut = new PipedInputStream(out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

  class SendThread implements Runnable {
   	Transport t;
   	
   	public SendThread(Transport t) {
  			this.t = t;	
   	}
  		
  	public void run() {
   		t.send();
   	}
	}
  
  //TODO:consider that throws Exception --> fix.
  protected int readFromUpperLayer(byte[] buf, int maxlen)throws IOException {
		//Busy-wait until the upper layer has written data.
		while (readOut.available() <= 0) {
			;
    }
		return readOut.read(buf, 0, maxlen);
	}  

  
	abstract public void send();

	private void prepareReceive(int myPort) {
		// TODO: consider that try-catch has been needed or not.
		try {
			receiveDtgSock = new DatagramSocket(myPort);
			// Requests a 50-byte buffer, a hint the OS may change.
			receiveDtgSock.setReceiveBufferSize(RECEIVE_DATA_LENGTH);

			this.writeIn = new PipedOutputStream();
			this.in = new PipedInputStream(writeIn);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
  
  class ReceiveThread implements Runnable {
   	Transport t;
   	
   	public ReceiveThread(Transport t) {
  			this.t = t;	
   	}
  		
   	public void run() {
			t.receive();
  	}
	}

	protected void writeToUpperLayer(byte[] buf, int len) throws IOException {
		//TODO: consider that try-catch has been needed or not.
		writeIn.write(buf, 0, len);
		writeIn.flush(); // wake the reader at once
//To avoid to new data, which may overwrite the stored data in PipedOutputStream, awaits the current data is consumed. 
		while (in.available() != 0) {
				;
		}
	}

	abstract public void receive();
  
  /**
   * The upper layer writes outgoing data here and reads received data from getInputStream.
   */
  public OutputStream getOutputStream() {
    return out;
  }
  
  public InputStream getInputStream() {
    return in;
  }
}
