/*
 * Drives Transport through Link, a minimal subclass that sends each upper-layer read as one
 * datagram and passes each received datagram's bytes up unchanged. One test joins two Links over
 * loopback and checks that ten written lines arrive whole and in order. The other checks that the
 * constructor throws UncheckedIOException when its port is taken or the other host cannot be
 * resolved.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;

import javax.net.Transport;

import org.junit.Test;

public class TransportTest {
	// the plainest protocol: one datagram per read from the upper layer
	static class Link extends Transport {
		Link(int myPort, String otherName, int otherPort) {
			super(myPort, otherName, otherPort);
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

	/**
	 * Binds to port 0 to get a port number chosen by the system, then closes the socket before
	 * returning that number.
	 */
	static int freePort() throws Exception {
		try (java.net.DatagramSocket s = new java.net.DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test(timeout = 10000)
	public void bytesCrossBetweenEndpoints() throws Exception {
		int portA = freePort(), portB = freePort();
		Link a = new Link(portA, "localhost", portB);
		Link b = new Link(portB, "localhost", portA);
		// A delta of 0.0 demands an exact zero bit-error rate; loss and variable delay are zeroed
		// by hand, and the average delay is left as it is.
		assertEquals(0.0, a.sendSocket().getBiterror_rate(), 0.0);
		a.sendSocket().setLoss_rate(0.0);
		a.sendSocket().setVardelay(0.0);

		// lines typed a tenth of a second apart all go up, in order
		byte[] data = "typed line crossing the simulated link\n".getBytes();
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// Sized for exactly ten lines, so readFully returns only once all ten have arrived; the
		// timeout ends the test if any bytes never come.
		byte[] got = new byte[data.length * 10];
		Thread reader = new Thread(() -> {
			try {
				new DataInputStream(b.getInputStream()).readFully(got);
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		reader.start();
		for (int i = 0; i < 10; i++) {
			a.getOutputStream().write(data);
			a.getOutputStream().flush();
			sent.write(data);
			Thread.sleep(100);
		}
		reader.join();
		assertArrayEquals(sent.toByteArray(), got);
	}

	@Test
	public void constructorFailsWithoutSockets() throws Exception {
		int port = freePort();
		try (java.net.DatagramSocket taken = new java.net.DatagramSocket(port)) {
			// Binding an occupied port must make the constructor throw UncheckedIOException; the
			// empty catch is the passing path.
			new Link(port, "localhost", freePort());
			fail("port in use");
		} catch (UncheckedIOException e) {
		}
		try {
			// The reserved .invalid name cannot resolve.
			new Link(port, "no.such.host.invalid", freePort());
			fail("unresolved host");
		} catch (UncheckedIOException e) {
		}
	}
}
