/*
 * Database row of runtime values for a mission package: run, start, create and limit times stored
 * as ints, indexed by package.
 */
package tw.drateria.adwall.data;

import tw.drateria.adwall.activeandroid.Model;
import tw.drateria.adwall.activeandroid.annotation.Column;
import tw.drateria.adwall.activeandroid.annotation.Table;

@Table(name = "mission_runtime")
public class MissionRuntime extends Model {
	
	/**
	 * Indexed but not unique, so several rows may share one package.
	 */
	@Column(name = "package", index = true)
	public String packageName = "";
	
	@Column(name = "run_time")
	public int runTime = 0;
	
	@Column(name = "start_time")
	public int startTime = 0;
	
	// mission 建立時間
	@Column(name = "create_time")
	public int createTime = 0;
	
	@Column(name = "limit_time")
	public int limitTime = 0;
	
	public int flag = 0;

}
