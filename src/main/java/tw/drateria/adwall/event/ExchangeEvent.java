package tw.drateria.adwall.event;

import java.util.HashMap;

/**
 * Posted by an exchange input view: a message to show (an input left empty), or the params to
 * exchange with.
 */
public class ExchangeEvent {
	public String message;
	public HashMap<String, String> params;
}
