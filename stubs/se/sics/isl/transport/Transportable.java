// Stand-in for the game framework's Transportable: the type of every message's content.
package se.sics.isl.transport;

public interface Transportable {
}
