package app.net;

/**
 * The type of GamePadListener.padDevice. Nothing in this client calls a member of it.
 */
public class PadInputHandler {
}
