import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;

import javax.net.Transport;

// The upper layer and the plainest protocol over Transport: no recovery of loss, errors or order.
public class Chat extends Transport {
	public Chat(int myPort, String otherName, int otherPort) {
		super(myPort, otherName, otherPort);
	}

	// each read from the upper layer goes out as one datagram
	public void send() {
		byte[] buf = new byte[SEND_DATA_LENGTH];
		try {
			while (true) {
				int len = readFromUpperLayer(buf, SEND_DATA_LENGTH);
				sendDtgSock.send(new DatagramPacket(buf, len));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// each datagram's bytes go up as they arrive
	public void receive() {
		byte[] buf = new byte[RECEIVE_DATA_LENGTH];
		try {
			while (true) {
				// A fresh packet each round offers the whole buffer again, whatever length the
				// last datagram left.
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				receiveDtgSock.receive(p);
				writeToUpperLayer(p.getData(), p.getLength());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static void copy(InputStream from, OutputStream to) throws IOException {
		byte[] buf = new byte[SEND_DATA_LENGTH];
		int len;
		// The loop ends on end of stream and also on a zero-byte read. Each chunk is flushed so a
		// typed line goes out at once.
		while ((len = from.read(buf)) > 0) {
			to.write(buf, 0, len);
			to.flush();
		}
	}

	// usage: Chat myPort otherName otherPort
	public static void main(String[] args) throws Exception {
		Chat chat = new Chat(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]));
		new Thread(() -> {
			try {
				copy(chat.getInputStream(), System.out);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}).start();
		copy(System.in, chat.getOutputStream());
		// wait for delayed datagrams
		Thread.sleep(1000);
		// The reader thread only ends when the received stream does, so exit is what stops the
		// process.
		System.exit(0);
	}
}
