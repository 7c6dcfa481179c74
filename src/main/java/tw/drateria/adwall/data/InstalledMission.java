/*
 * Database row for an installed mission, unique on both mission_id and package_name, with an int
 * installed_time column.
 */
package tw.drateria.adwall.data;

import tw.drateria.adwall.activeandroid.Model;
import tw.drateria.adwall.activeandroid.annotation.Column;
import tw.drateria.adwall.activeandroid.annotation.Table;

@Table(name="installed_mission")
public class InstalledMission extends Model {
	/**
	 * A later insert that repeats an existing mission_id or package_name is dropped, and the
	 * stored row is kept.
	 */
	@Column(name = "mission_id", onUniqueConflicts = Column.ConflictAction.IGNORE, unique = true)
	public Integer missionId = 0;

	@Column(name = "package_name", onUniqueConflicts = Column.ConflictAction.IGNORE, unique=true)
	public String packageName = "";
	
	@Column(name = "installed_time")
	public int installedTime = 0;
}
