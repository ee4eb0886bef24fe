package controllers.osc;

import com.illposed.osc.OSCListener;
import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPortIn;
import com.illposed.osc.OSCPortOut;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;

public class OSCPacMan 
{
	// setup networking stuff
	OSCPortIn fromGameServerPort;	// receive from gameserver 
	OSCPortOut toGameServerPort; 	// send to gameserver

	int server_port 	= 7000; // port on which the game-server receives messages from this agent
	InetAddress agent_IP;		// ip address of client agent
	int agent_port  	= 7001; // port number from which this agent receives messages
    int stepDelay   	= 40; // delay before video state reply (only used in visual mode)
    int numGamesToPlay 	= 1;
    boolean gameOver	= false;
    
    protected final int NUM_DIR = 4;
    protected final int DIR_UP 	= 0;
    protected final int DIR_RIGHT 	= 1;
    protected final int DIR_DOWN 	= 2;
    protected final int DIR_LEFT 	= 3;
    protected float gameScore;
    protected float pillScore;
    protected float ghostScore;
    
    /**
     * 7 general inputs plus 22 per direction: 7 + 4 * 22 = 95 sensor values per state message.
     */
    final int NUM_SENSOR_INPUTS = 7 + NUM_DIR * (20+2);
    
    float xCoord;
    float yCoord;
    ArrayList<Float> neighbours = new ArrayList<Float>();
    ArrayList<Float> currentState = new ArrayList <Float>();
    
	boolean visual 		= false; // by default game does not send visual information
    
    public OSCPacMan(String[] args)
    {
		// extract parameters
		parseCommandlineArguments(args);
		
		// setup sockets
		setupSockets();
		
		// activate visual mode?
		if(visual) 
		{
			// Only after setupSockets(), since it sends on toGameServerPort.
			visual();
			// let server settle
			delay(stepDelay);
		}
    }
    
    public int numGamesToPlay() { return numGamesToPlay; }

    public boolean gameOver() { return gameOver; }
    
    public void gameOver(boolean b) { gameOver = b; }
    
    public float gameScore() { return gameScore; }
    
    public void setupSockets()
    {
		try 
		{
			agent_IP = InetAddress.getLocalHost();
			
			// create port to send messages to server
			toGameServerPort = new OSCPortOut(agent_IP, server_port);
				
			// create port to receive message from server
			fromGameServerPort = new OSCPortIn(agent_port);
			
			// create listener that reacts to incoming state packets
			OSCListener stateListener =
				new OSCListener() 
				{
					public void acceptMessage(Date time, OSCMessage message) {									
					  // Runs on the receiving port's listening thread, once per "state" message,
					  // and replaces the previous state entirely.
					  neighbours.clear();
					  currentState.clear();
					  // Argument 0 is never read. A state message needs at least 105 arguments:
					  // five scalars at 1-5, four neighbours at 6-9, and 95 sensors at 10-104.
					  gameScore = (Float)message.getArguments()[1];
					  pillScore = (Float)message.getArguments()[2];
					  ghostScore = (Float)message.getArguments()[3];
					  xCoord = (Float)message.getArguments()[4];
					  yCoord = (Float)message.getArguments()[5];
					  neighbours.add((Float)message.getArguments()[6]);
					  neighbours.add((Float)message.getArguments()[7]);
					  neighbours.add((Float)message.getArguments()[8]);
					  neighbours.add((Float)message.getArguments()[9]);
					  for (int i=0; i<NUM_SENSOR_INPUTS; i++)
					    currentState.add((Float)message.getArguments()[i+10]);

							
						// choose next action and give it to game server
						if(!gameOver)
						{
						  act(selectMove());
					}
				} };
			fromGameServerPort.addListener("state",stateListener);
			
			OSCListener endListener = new OSCListener() 
			{
				public void acceptMessage(Date time, OSCMessage message) 
				{
					// Set before endGame() so a state message handled after this point sends no
					// move.
					gameOver = true;
					endGame();
				}
			};
			fromGameServerPort.addListener("end", endListener);
			
			fromGameServerPort.startListening();
    	} 
    	catch (Exception e) { throw new IllegalStateException("cannot set up the agent's ports", e); }
	}
    
    /**
     * Tell the game server to exit.
     */
	public void exit()
	{
		OSCMessage msg = new OSCMessage("exit");
		try { toGameServerPort.send(msg); } 
		catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Start a new game.
	 */
	public void initGame()
	{
		// reinitialise variables
		gameOver = false;
		// The hook runs before "start" is sent, so subclass state is ready before the first state
		// message.
		startGame();
		
		// tell game engine to start new game
		OSCMessage msg = new OSCMessage("start");
		try { toGameServerPort.send(msg); }
		catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Enable visual mode.
	 */
	public void visual()
	{
		OSCMessage msg = new OSCMessage("visual");
		try { toGameServerPort.send(msg); }
		catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Send the chosen action to the game server.
	 * @param action
	 */
	private void act(int action)
	{
		// create packet using the specified action as an integer value
		OSCMessage msg = new OSCMessage("act");
		msg.addArgument(action);
		try { toGameServerPort.send(msg); }
		catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * In visual mode, tell simulator to wait a certain number
	 * of milliseconds before moving on to the next state
	 */
	public void delay(int delay)
	{
		OSCMessage msg = new OSCMessage("delay");
		msg.addArgument(delay);
		try { toGameServerPort.send(msg); }
		catch (Exception e) { e.printStackTrace(); }
	}
	
	// the 7 general inputs followed by the 22 inputs of the given direction
	public ArrayList<Float> getDirectedState(int dir)
	{
		ArrayList<Float> directedState = new ArrayList<Float>();
		// The result is always 29 values. For dir = DIR_LEFT (3), the directed block is
		// currentState indices 73-94.
		for(int i=0; i<7 ; i++)
		{
			directedState.add(currentState.get(i));
		}
		for(int i=0; i<20+2; i++)
		{
			directedState.add(currentState.get(7+dir*(20+2)+i));
		}
		return directedState;
	}

	public boolean isTowardWall(int dir)
	{
		// A negative neighbour value counts as a wall. dir indexes neighbours in received order
		// and must be 0-3. This throws until the first state arrives.
		if (neighbours.get(dir) >= 0.0f)
			return false;
		return true;
	}

	/**
	 * Parse the command line arguments 
	 * @param args
	 */
	public void parseCommandlineArguments(String args[])
	{
		System.out.println("=== OSCPacMan Parameters ===");
		// Options are read as flag/value pairs. Unknown flags are skipped, and a flag with no
		// value makes parseInt throw.
		for(int i=0; i<args.length; i+=2)
		{
			String option = args[i];
			String value = (i+1 < args.length) ? args[i+1] : null;
			
			// server port
			if(option.equals("-p"))
			{
				server_port = Integer.parseInt(value);
				// The agent always listens one port above the server, so "-p 8000" gives agent
				// port 8001.
				agent_port = server_port + 1;
			    System.out.println("server port: " + server_port);
				System.out.println("agent port: " + agent_port);
			}
			
			// visual mode and step delay
			else if(option.equals("-v"))
			{
			    visual = true;
			    stepDelay = Integer.parseInt(value);
			    System.out.println("visual: " + visual);
				System.out.println("delay: " + stepDelay);
			}

			// number of games
			else if(option.equals("-g"))
			{
				numGamesToPlay = Integer.parseInt(value);
				System.out.println("numGames: " + numGamesToPlay);
			}
		}
		System.out.println();
	}

    /**
     * Called at the beginning of a new game
     */
    public void startGame() 
    {
    	
    } 

    /**
     * Called when current game is over
     */
    public void endGame() { }

    
    /**
     * Select the current move for Pac-Man, using our agent's policy
     * @return the next move
     */
    public int selectMove() 
    {
    	// Default policy: always up. Subclasses supply a real one.
    	return DIR_UP;
    }

    /**
     * Play numGamesToPlay games, printing each score, then tell the game server to exit.
     */
    public static void main(String[] args) throws InterruptedException
    {
    	OSCPacMan agent = new OSCPacMan(args);
    	for (int game = 1; game <= agent.numGamesToPlay(); game++)
    	{
    		agent.initGame();
    		while (!agent.gameOver())
    			Thread.sleep(10);
    		System.out.println("game " + game + " score: " + agent.gameScore());
    	}
    	agent.exit();
    	agent.closePorts();
    }

    /**
     * Stop listening and free both ports: the listening thread is no daemon, so the program
     * ends only after this.
     */
    public void closePorts()
    {
    	fromGameServerPort.stopListening();
    	fromGameServerPort.close();
    	toGameServerPort.close();
    }
}
