/*
 * Database row of per-package mission progress: obtain, install and complete values plus a time
 * and a status, one row per package.
 */
package tw.drateria.adwall.data;

import tw.drateria.adwall.activeandroid.Model;
import tw.drateria.adwall.activeandroid.annotation.Column;
import tw.drateria.adwall.activeandroid.annotation.Table;

@Table(name="mission_state")
public class MissionState extends Model {
	/**
	 * An insert that repeats a package is ignored, so the row stored first stays.
	 */
	@Column(name = "package", onUniqueConflicts = Column.ConflictAction.IGNORE, unique = true)
	public String packageName = "";
	
	@Column(name = "obtain")
	public Integer obtained = 0;
	
	@Column(name = "install")
	public Integer installed = 0;
	
	@Column(name = "complete")
	public Integer completed = 0;
	
	@Column(name = "time")
	public Integer time = 0;
	
	@Column(name = "status")
	public Integer status = 0;
}
