// Stand-in for the game framework's Agent: the base class of an agent, run by ScriptedGame.
package se.sics.tasim.aw;

import se.sics.isl.transport.Transportable;

public abstract class Agent {

	String name;
	ScriptedGame game;

	public String getName() {
		return name;
	}

	protected void sendMessage(String receiver, Transportable content) {
		game.send(receiver, content);
	}

	protected abstract void messageReceived(Message message);

	protected abstract void simulationSetup();

	protected abstract void simulationFinished();
}
