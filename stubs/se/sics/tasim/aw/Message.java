// Stand-in for the game framework's Message: a content and the address it goes to.
package se.sics.tasim.aw;

import se.sics.isl.transport.Transportable;

public class Message {

	private final String receiver;
	private final Transportable content;

	public Message(String receiver, Transportable content) {
		this.receiver = receiver;
		this.content = content;
	}

	public String getReceiver() {
		return receiver;
	}

	public Transportable getContent() {
		return content;
	}
}
