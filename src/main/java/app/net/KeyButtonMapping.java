package app.net;

/**
 * One row of GamePadListener.KEY_BUTTON_MAPPINGS: a key code and the button bit it sets.
 */
public final class KeyButtonMapping {
	public final int keyCode;
	public final int buttonBit;

	public KeyButtonMapping(int keyCode, int buttonBit) {
		this.keyCode = keyCode;
		this.buttonBit = buttonBit;
	}
}
