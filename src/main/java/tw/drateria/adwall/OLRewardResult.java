package tw.drateria.adwall;

/**
 * One reward the server granted: the partner's user, the points, the reward's id and time (unix
 * seconds), the memo given to initialize, and the server's sign.
 */
public class OLRewardResult {
	private String user;
	private int bonus;
	private String id;
	private int time;
	private String memo;
	private String sign;

	public OLRewardResult(String user, int bonus, String id, int time, String memo, String sign) {
		this.user = user;
		this.bonus = bonus;
		this.id = id;
		this.time = time;
		this.memo = memo;
		this.sign = sign;
	}

	public String getUser() {
		return user;
	}

	public int getBonus() {
		return bonus;
	}

	public String getId() {
		return id;
	}

	public int getTime() {
		return time;
	}

	public String getMemo() {
		return memo;
	}

	public String getSign() {
		return sign;
	}
}
