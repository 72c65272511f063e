// Stand-in for the game framework's AdType.
package tau.tac.adx.ads.properties;

public enum AdType {
	text, video
}
