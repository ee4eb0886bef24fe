// A plain stand-in for the game server, not the game: one small maze with pills and no ghosts,
// played over the OSC messages that OSCPacMan sends and reads.
// Run: java -cp 'target/lib/*' stubs/GameServer.java [port]
import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPortIn;
import com.illposed.osc.OSCPortOut;

import java.net.InetAddress;

public class GameServer
{
	static final String[] MAZE = {
		"###########",
		"#.........#",
		"#.###.###.#",
		"#....P....#",
		"#.###.###.#",
		"#.........#",
		"###########" };
	static final int[] DX = { 0, 1, 0, -1 }; // up, right, down, left
	static final int[] DY = { -1, 0, 1, 0 };
	static final int MAX_STEPS = 100;
	static final float PILL_SCORE = 10;

	OSCPortIn fromAgentPort;
	OSCPortOut toAgentPort;
	char[][] maze;
	int x, y, steps, pills, stepDelay;
	float score;
	boolean visual = false;

	public static void main(String[] args) throws Exception
	{
		new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 7000);
	}

	GameServer(int port) throws Exception
	{
		toAgentPort = new OSCPortOut(InetAddress.getLocalHost(), port + 1);
		fromAgentPort = new OSCPortIn(port);
		fromAgentPort.addListener("start", (time, message) -> { newGame(); sendState(); });
		fromAgentPort.addListener("act", (time, message) -> act((Integer) message.getArguments()[0]));
		fromAgentPort.addListener("visual", (time, message) -> visual = true);
		fromAgentPort.addListener("delay", (time, message) -> stepDelay = (Integer) message.getArguments()[0]);
		fromAgentPort.addListener("exit", (time, message) -> {
			fromAgentPort.stopListening();
			fromAgentPort.close();
			toAgentPort.close();
		});
		fromAgentPort.startListening();
		System.out.println("game server listening on port " + port);
	}

	void newGame()
	{
		maze = new char[MAZE.length][];
		steps = 0;
		pills = 0;
		score = 0;
		for (int row = 0; row < MAZE.length; row++)
		{
			maze[row] = MAZE[row].toCharArray();
			for (int col = 0; col < maze[row].length; col++)
			{
				if (maze[row][col] == '.') pills++;
				if (maze[row][col] == 'P') { x = col; y = row; maze[row][col] = ' '; }
			}
		}
	}

	void act(int dir)
	{
		steps++;
		if (maze[y + DY[dir]][x + DX[dir]] != '#') { x += DX[dir]; y += DY[dir]; }
		if (maze[y][x] == '.') { maze[y][x] = ' '; pills--; score += PILL_SCORE; }
		if (visual)
		{
			maze[y][x] = 'P';
			for (char[] row : maze) System.out.println(new String(row));
			maze[y][x] = ' ';
		}
		if (pills > 0 && steps < MAX_STEPS) { sendState(); return; }
		send(new OSCMessage("end"));
		System.out.println("game over after " + steps + " steps, score: " + score);
	}

	void sendState()
	{
		// 0 steps, 1 game score, 2 pill score, 3 ghost score, 4-5 x and y, 6-9 neighbours (-1 a wall,
		// 1 a pill, 0 empty), 10-16 general sensors (pills left, steps), then 22 sensors a direction
		// (distance to the wall, pills before it)
		float[] state = new float[105];
		state[0] = steps;
		state[1] = score;
		state[2] = score;
		state[4] = x;
		state[5] = y;
		state[10] = pills;
		state[11] = steps;
		for (int dir = 0; dir < 4; dir++)
		{
			char next = maze[y + DY[dir]][x + DX[dir]];
			state[6 + dir] = next == '#' ? -1 : next == '.' ? 1 : 0;
			for (int cx = x + DX[dir], cy = y + DY[dir]; maze[cy][cx] != '#'; cx += DX[dir], cy += DY[dir])
			{
				state[17 + dir * 22]++;
				if (maze[cy][cx] == '.') state[18 + dir * 22]++;
			}
		}
		OSCMessage msg = new OSCMessage("state");
		for (float value : state) msg.addArgument(value);
		try { if (visual) Thread.sleep(stepDelay); }
		catch (InterruptedException e) { e.printStackTrace(); }
		send(msg);
	}

	void send(OSCMessage msg)
	{
		try { toAgentPort.send(msg); }
		catch (Exception e) { e.printStackTrace(); }
	}
}
