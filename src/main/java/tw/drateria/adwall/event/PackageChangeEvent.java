package tw.drateria.adwall.event;

/**
 * A package was added (type 1) or removed (type 2).
 */
public class PackageChangeEvent {
	private int type;
	private String packageName;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
}
