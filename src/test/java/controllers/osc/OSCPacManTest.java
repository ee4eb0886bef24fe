/*
 * Tests OSCPacMan against a local OSC server that listens on a given port, sends to that port plus
 * one on loopback, and records each message it receives as its address followed by its argument
 * list. One test runs main for two games, another feeds states and ends straight to an agent to
 * check how it reads them, and the last checks command-line options and start-up failures.
 */
package controllers.osc;

import static org.junit.Assert.*;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPortIn;
import com.illposed.osc.OSCPortOut;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class OSCPacManTest
{
	/** The game server's side: records each message it gets as "address[arguments]". */
	static class Server
	{
		/**
		 * The listener thread fills this queue and the test thread takes from it, so the two need
		 * no other sharing.
		 */
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		final OSCPortIn in;
		final OSCPortOut out;

		Server(int port) throws Exception
		{
			in = new OSCPortIn(port);
			out = new OSCPortOut(InetAddress.getLoopbackAddress(), port + 1);
			// Each message is recorded before reply runs; reply does nothing unless a test
			// overrides it.
			in.addListener(".*", (time, message) -> {
				received.add(message.getAddress() + Arrays.toString(message.getArguments()));
				reply(message.getAddress());
			});
			in.startListening();
		}

		void reply(String address) { }

		/**
		 * Returns null after ten seconds with nothing received, so a missing message fails the
		 * assertion instead of hanging.
		 */
		String next() throws InterruptedException { return received.poll(10, TimeUnit.SECONDS); }

		void send(String address, Object... args)
		{
			try { out.send(new OSCMessage(address, args)); }
			catch (Exception e) { throw new RuntimeException(e); }
		}

		void close() { in.stopListening(); in.close(); out.close(); }
	}

	/** A state whose arguments are their own indices, with a wall up (argument 6). */
	static Object[] state()
	{
		// Argument i holds i, so any value the agent reads back shows which argument it came from.
		Object[] args = new Object[105];
		for (int i = 0; i < args.length; i++)
			args[i] = (float) i;
		args[6] = -1f;
		return args;
	}

	@Test(timeout = 30000)
	public void mainPlaysEachGameThenExits() throws Exception
	{
		Server server = new Server(47100) {
			void reply(String address)
			{
				// Answering start with a state and act with end makes each game last exactly one
				// move.
				if (address.equals("start")) send("state", state());
				if (address.equals("act")) send("end");
			}
		};
		try
		{
			OSCPacMan.main(new String[] {"-p", "47100", "-g", "2"});
			List<String> received = new ArrayList<String>();
			for (int i = 0; i < 5; i++)
				received.add(server.next());
			assertEquals(Arrays.asList("start[]", "act[0]", "start[]", "act[0]", "exit[]"), received);
		}
		finally { server.close(); }
	}

	@Test(timeout = 30000)
	public void policyReadsStateAndNoMoveFollowsEnd() throws Exception
	{
		Server server = new Server(47110);
		final List<List<Float>> leftStates = new ArrayList<List<Float>>();
		final CountDownLatch ends = new CountDownLatch(2);
		OSCPacMan agent = new OSCPacMan(new String[] {"-p", "47110"}) {
			public int selectMove()
			{
				leftStates.add(getDirectedState(DIR_LEFT));
				// Argument 6 is -1, so up is skipped and the test expects direction 1.
				int dir = DIR_UP;
				while (isTowardWall(dir))
					dir++;
				return dir;
			}

			public void endGame() { ends.countDown(); }
		};
		try
		{
			server.send("state", state());
			assertEquals("act[1]", server.next());
			// The score is argument 1, which state() sets to 1.
			assertEquals(1f, agent.gameScore(), 0f);
			List<Float> expected = new ArrayList<Float>();
			// The left view keeps the general sensors 10 to 16 and the left block, 17 + 3 × 22 =
			// 83 through 104.
			for (int i = 10; i <= 104; i++)
				if (i <= 16 || i >= 83)
					expected.add((float) i);
			assertEquals(expected, leftStates.get(0));

			// states are handled in order, so the second end comes after the late state
			server.send("end");
			server.send("state", state());
			server.send("end");
			assertTrue(ends.await(10, TimeUnit.SECONDS));
			assertTrue(agent.gameOver());
			// The state sent after an end led to no further selectMove call.
			assertEquals(1, leftStates.size());
		}
		finally { agent.closePorts(); server.close(); }
	}

	@Test(timeout = 30000)
	public void commandLineOptions() throws Exception
	{
		Server server = new Server(47120);
		OSCPacMan agent = new OSCPacMan(new String[] {"-x", "5", "-v", "25", "-p", "47120", "-g", "3"});
		try
		{
			assertEquals("visual[]", server.next());
			assertEquals("delay[25]", server.next());
			assertEquals(3, agent.numGamesToPlay());
		}
		finally { agent.closePorts(); server.close(); }
		assertThrows(NumberFormatException.class, () -> new OSCPacMan(new String[] {"-g"}));
		// Holding 47122, which is 47121 plus one, makes the agent's constructor fail, and the test
		// expects IllegalStateException.
		try (DatagramSocket taken = new DatagramSocket(47122))
		{
			assertThrows(IllegalStateException.class, () -> new OSCPacMan(new String[] {"-p", "47121"}));
		}
	}
}
