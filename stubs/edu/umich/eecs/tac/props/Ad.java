// Stand-in for the game framework's Ad: the ad shown for a bid; the agent gives it no product.
package edu.umich.eecs.tac.props;

public class Ad {

	private final Object product;

	public Ad(Object product) {
		this.product = product;
	}
}
