/*
 * Wraps a UDP socket so that send() drops, corrupts and delays outgoing packets, imitating an
 * unreliable network. The loss, bit-error and delay parameters are static, so every instance
 * shares them, and each constructor overwrites them from a generator seeded by the local host
 * address. send() first decides loss, then flips bits in a copy of the payload, then either sends
 * at once or hands the packet to a timer task that sends it later through the parent class.
 * Receiving passes straight through.
 */
package javax.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class DatagramSocket extends java.net.DatagramSocket {
	// error perameter: 5percent
	private static double loss_rate = 0.05;
	// error perameter: 0.002percent
	private static double biterror_rate = 0.00002; 
	// error perameter
	private static double avgdelay = 0.05;
	private static double vardelay = 0.02;

	/**
	 * Per-packet random source, shared by all instances.
	 */
	static Random rand = new Random(System.currentTimeMillis());

	// error position buffer
	long errorpos = -1;

	/**
	 * constructor
	 */
	public DatagramSocket() throws SocketException {

		RandomValues();
	}

	public DatagramSocket(int portNo) throws SocketException {
		super(portNo);

		RandomValues();
	}

	public void RandomValues() {
		try {
			InetAddress ip = InetAddress.getLocalHost();
			// The seed comes from the host address, so one host gets the same parameters on every
			// run.
			Random random = new Random(ip.hashCode());

			// error parameter initialize, seeded by the local host address
			loss_rate = 0.1 * (random.nextDouble() + 0.5);
			// Each value is its base scaled by a factor in [0.5, 1.5); for example loss_rate falls
			// in [0.05, 0.15).
			biterror_rate = 0.0002 * (random.nextDouble() + 0.5);
			// random delay : 150ms
			avgdelay = 0.15 * (random.nextDouble() + 0.5);
			// delay variance : 30ms
			vardelay = 0.03 * (random.nextDouble() + 0.5);
		} catch (UnknownHostException e) {
			;
		}
	}

	// make loss / error / delay
	public void send(DatagramPacket datagram) throws IOException {
		// discard packet according to loss_rate
		if (rand.nextDouble() < getLoss_rate()) {
			// A lost packet is dropped silently, and the caller sees a normal return.
			return;
		}

		// make bit error
		int len = datagram.getLength();
		// Bits are flipped in a copy, so the caller's buffer stays unchanged.
		byte[] sendBuffer = Arrays.copyOf(datagram.getData(), len);

		if (errorpos < 0) { // generate the first error position
			// With a rate of 0.0 the quotient is infinite and casts to Long.MAX_VALUE, so no bit
			// is ever flipped.
			errorpos = (long) (rand.nextDouble() / getBiterror_rate());
		}
		while (errorpos < len * 8) { // error here
			// Flips bit errorpos%8 of byte errorpos/8.
			sendBuffer[(int) errorpos / 8] ^= (1 << (errorpos % 8));
			// make next error position
			errorpos = errorpos + (long) (rand.nextDouble() / getBiterror_rate() + 1);
		}
		// Carries the remaining gap into the next packet. For example, with 80 bits and errorpos
		// 85, no bit is flipped, and bit 5 of the next packet will be.
		errorpos = errorpos - len * 8;

		DatagramPacket newdatagram;
		// A packet with no address goes to the socket's connected destination.
		if (datagram.getAddress() == null)
			newdatagram = new DatagramPacket(sendBuffer, len);
		else
			newdatagram = new DatagramPacket(sendBuffer, len, datagram.getAddress(), datagram.getPort());

		// delay equal ZERO does NOT mean delaying
		int delay = (int) ((getAvgdelay() + rand.nextGaussian() * getVardelay()) * 1000.0);
		// Delays of 1 ms or less, including negative draws, send at once. For example, 0.15 + 1.0
		// × 0.03 gives 180 ms.
		if (delay > 1) {
			// Each delayed packet gets its own Timer thread, which the task cancels after sending.
			Timer t = new Timer();
			t.schedule(new DatagramPacketSenderTask(newdatagram, t), delay);
		} else
			super.send(newdatagram);
	}

	public void receive(DatagramPacket datagram) throws IOException {

		super.receive(datagram);
	}

	// delay
	class DatagramPacketSenderThread extends Thread {
		DatagramPacket p;

		// constructor
		DatagramPacketSenderThread(DatagramPacket p, long delay) {
			this.p = p;
			try {
				sleep(delay); // delay
			} catch (Exception e) {
				;
			}
		}

		@Override
		public void run() {
			try {
				DatagramSocket.super.send(p);
			} catch (Exception e) {
				;
			}
		}
	}

	// delay
	class DatagramPacketSenderTask extends TimerTask {
		DatagramPacket p;
		Timer t;

		// constructor
		DatagramPacketSenderTask(DatagramPacket p, Timer t) {
			this.p = p;
			this.t = t;
		}

		@Override
		public void run() {
			try {
				DatagramSocket.super.send(p);
			} catch (Exception e) {
				;
			}
			t.cancel(); // end this packet's timer thread
		}
	}

	public double getLoss_rate() {
		return loss_rate;
	}

	/**
	 * The setters change the static value, so they affect every instance.
	 */
	public void setLoss_rate(double loss_rate) {
		DatagramSocket.loss_rate = loss_rate;
	}

	public double getBiterror_rate() {
		return biterror_rate;
	}

	public void setBiterror_rate(double biterror_rate) {
		DatagramSocket.biterror_rate = biterror_rate;
	}

	public double getAvgdelay() {
		return avgdelay;
	}

	public void setAvgdelay(double avg_delay) {
		DatagramSocket.avgdelay = avg_delay;
	}

	public double getVardelay() {
		return vardelay;
	}

	public void setVardelay(double var_delay) {
		DatagramSocket.vardelay = var_delay;
	}

	public static void main(String[] args) throws SocketException {
		new DatagramSocket();

		System.out.println("loss_rate = " + loss_rate + "\n");
		System.out.println("biterror_rate = " + biterror_rate + "\n");
		System.out.println("avgdelay = " + avgdelay + "\n");
		System.out.println("vardelay = " + vardelay + "\n");
	}
}
