/*
 * Tests the simulated faults of javax.net's DatagramSocket over loopback. Each test gets a fresh
 * receiver on a port the system picks. It builds a connected sender with chosen loss, bit-error
 * and delay rates, sends one datagram, and checks what arrives within a timeout. Another test
 * captures what the class's main prints and checks each rate against a range.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import javax.net.DatagramSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DatagramSocketTest {
	DatagramSocket receiver;

	@Before
	public void open() throws Exception {
		// Port 0 lets the system pick a free port; sender reads it back with getLocalPort.
		receiver = new DatagramSocket(0);
	}

	@After
	public void close() {
		receiver.close();
	}

	// a sender connected to the receiver; the rates are set after it is made
	DatagramSocket sender(double loss, double biterror, double avgdelay) throws Exception {
		DatagramSocket s = new DatagramSocket();
		s.connect(InetAddress.getLoopbackAddress(), receiver.getLocalPort());
		s.setLoss_rate(loss);
		s.setBiterror_rate(biterror);
		s.setAvgdelay(avgdelay);
		s.setVardelay(0.0);
		return s;
	}

	// the received bytes, or null when nothing arrives within timeout ms
	byte[] receive(int timeout) throws Exception {
		// Datagrams over 2000 bytes would be cut short; copyOf trims the result to the length
		// actually received.
		DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
		receiver.setSoTimeout(timeout);
		try {
			receiver.receive(p);
		} catch (SocketTimeoutException e) {
			return null;
		}
		return Arrays.copyOf(p.getData(), p.getLength());
	}

	String runMain() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			DatagramSocket.main(new String[0]);
		} finally {
			// Restored in finally so a main that throws does not leave later output captured.
			System.setOut(old);
		}
		return buf.toString();
	}

	@Test
	public void mainPrintsThisHostsRates() throws Exception {
		String out = runMain();
		double[][] ranges = { { 0.05, 0.15 }, { 0.0001, 0.0003 }, { 0.075, 0.225 }, { 0.015, 0.045 } };
		String[] names = { "loss_rate", "biterror_rate", "avgdelay", "vardelay" };
		for (int i = 0; i < names.length; i++) {
			// Takes the text after the first "name = " up to the line end; if the name is missing,
			// index 1 throws and the test fails.
			String line = out.split(names[i] + " = ")[1].split("\n")[0];
			double v = Double.parseDouble(line);
			assertTrue(names[i] + " = " + v, v >= ranges[i][0] && v < ranges[i][1]);
		}
		// A second run must print exactly the same text, so the printed rates must match on each
		// run.
		assertEquals(out, runMain());
	}

	@Test
	public void sendDropsOrDeliversUnchanged() throws Exception {
		byte[] data = "hello".getBytes();
		DatagramSocket s = sender(1.0, 0.0, 0.0);
		s.send(new DatagramPacket(data, data.length));
		assertNull(receive(300));

		s.setLoss_rate(0.0);
		s.send(new DatagramPacket(data, data.length));
		assertArrayEquals(data, receive(1000));
		s.close();
	}

	@Test
	public void sendFlipsBits() throws Exception {
		byte[] data = new byte[1000];
		DatagramSocket s = sender(0.0, 0.01, 0.0);
		s.send(new DatagramPacket(data, data.length));
		byte[] got = receive(1000);
		assertEquals(data.length, got.length);
		// Only the length must be kept; with 1000 zero bytes the test relies on at least one bit
		// being flipped.
		assertFalse(Arrays.equals(data, got));
		s.close();
	}

	@Test
	public void sendDelays() throws Exception {
		byte[] data = "late".getBytes();
		int threads = Thread.activeCount();
		DatagramSocket s = sender(0.0, 0.0, 0.5);
		s.send(new DatagramPacket(data, data.length));
		assertNull(receive(200));
		assertArrayEquals(data, receive(3000));
		s.close();
		// the delayed datagram's timer thread ends once it is sent
		Thread.sleep(200);
		assertEquals(threads, Thread.activeCount());
	}
}
