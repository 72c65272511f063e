// Stand-in for the game framework's Device.
package tau.tac.adx.devices;

public enum Device {
	pc, mobile
}
