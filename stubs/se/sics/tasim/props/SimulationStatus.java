// Stand-in for the game framework's SimulationStatus, a message whose values the agent does not read.
package se.sics.tasim.props;

import se.sics.isl.transport.Transportable;

public class SimulationStatus implements Transportable {
}
