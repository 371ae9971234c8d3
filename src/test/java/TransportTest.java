import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.net.DatagramPacket;

import javax.net.Transport;

import org.junit.Test;

public class TransportTest {
	// the plainest protocol: one datagram per read from the upper layer
	static class Link extends Transport {
		Link(int myPort, int otherPort) {
			super(myPort, "localhost", otherPort);
		}

		public void send() {
			byte[] buf = new byte[SEND_DATA_LENGTH];
			try {
				while (true)
					sendDtgSock.send(new DatagramPacket(buf, readFromUpperLayer(buf, SEND_DATA_LENGTH)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void receive() {
			DatagramPacket p = new DatagramPacket(new byte[RECEIVE_DATA_LENGTH], RECEIVE_DATA_LENGTH);
			try {
				while (true) {
					receiveDtgSock.receive(p);
					writeToUpperLayer(p.getData(), p.getLength());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		javax.net.DatagramSocket sendSocket() {
			return sendDtgSock;
		}
	}

	static int freePort() throws Exception {
		try (java.net.DatagramSocket s = new java.net.DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test(timeout = 10000)
	public void bytesCrossBetweenEndpoints() throws Exception {
		int portA = freePort(), portB = freePort();
		Link a = new Link(portA, portB);
		Link b = new Link(portB, portA);
		assertEquals(0.0, a.sendSocket().getBiterror_rate(), 0.0);
		a.sendSocket().setLoss_rate(0.0);

		byte[] data = "typed line crossing the simulated link\n".getBytes();
		a.getOutputStream().write(data);
		a.getOutputStream().flush();
		byte[] got = new byte[data.length];
		new DataInputStream(b.getInputStream()).readFully(got);
		assertArrayEquals(data, got);
	}
}
