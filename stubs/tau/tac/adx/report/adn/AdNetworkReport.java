// Stand-in for the game framework's AdNetworkReport, a message whose values the agent does not read.
package tau.tac.adx.report.adn;

import se.sics.isl.transport.Transportable;

public class AdNetworkReport implements Transportable {
}
