package tw.drateria.adwall.event;

/**
 * A mission's app has run long enough.
 */
public class MissionRunProgressEvent {
	public String packageName;
	public boolean completed;
}
