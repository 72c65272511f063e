// Stand-in for the game framework's StartInfo, a message whose values the agent does not read.
package se.sics.tasim.props;

import se.sics.isl.transport.Transportable;

public class StartInfo implements Transportable {
}
