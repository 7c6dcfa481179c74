/*
 * Name/value/type settings rows, with lookups by type and by unique name.
 */
package tw.drateria.adwall.data;

import java.util.List;

import tw.drateria.adwall.activeandroid.Model;
import tw.drateria.adwall.activeandroid.annotation.Column;
import tw.drateria.adwall.activeandroid.annotation.Table;
import tw.drateria.adwall.activeandroid.query.Select;

@Table(name="settings")
public class Setting extends Model {
	@Column(name="name", onUniqueConflicts = Column.ConflictAction.IGNORE, unique = true)
	public String name = "";
	
	@Column(name="value")
	public String value = "";

	@Column(name="type")
	public int type = 0;
	
	public static List<Setting> findByType(int type) {
		return new Select().from(Setting.class).where("type = ?", type).execute();
	}
	
	/**
	 * Returns the stored row for this name, or a new unsaved Setting whose name is set. The caller
	 * must save it to persist any value.
	 */
	public static Setting findByName(String name) {
		Setting s = new Select().from(Setting.class).where("name = ?", name).executeSingle();
		if (s == null) {
			s = new Setting();
			s.name = name;
		}
		
		return s;
	}
}
