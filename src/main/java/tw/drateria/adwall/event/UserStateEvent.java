package tw.drateria.adwall.event;

/**
 * The user's login state changed (2: logged out).
 */
public class UserStateEvent {
	private int state;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
