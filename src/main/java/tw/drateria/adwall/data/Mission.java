/*
 * Mission rows from the mission table. Their fields feed an Offer that buildOffer creates lazily
 * and that setRemain and updateStatus keep in step. updateStatus maps the flag fields to a status
 * code and text on that Offer. It draws on a package check from PackageTracker and the obtained
 * state in MissionStore.
 */
package tw.drateria.adwall.data;

import tw.drateria.adwall.activeandroid.Model;
import tw.drateria.adwall.activeandroid.annotation.Column;
import tw.drateria.adwall.activeandroid.annotation.Table;
import tw.drateria.adwall.comm.MissionStore;
import tw.drateria.adwall.custom.Offer;
import tw.drateria.adwall.image.StringResources;
import tw.drateria.adwall.observer.PackageTracker;
import tw.drateria.adwall.observer.ServiceRegistry;

// 數據庫 - 任務
@Table(name = "mission")
public class Mission extends Model {
	@Column(name = "mission_id", onUniqueConflicts = Column.ConflictAction.IGNORE, unique = true)
	public Integer missionId = 0;

	@Column(name = "package", onUniqueConflicts = Column.ConflictAction.IGNORE, unique = true)
	public String packageName = "";
	
	@Column(name = "name")
	public String name = "";

	public String icon = "";
	
	public String finishNum = "";

	public String clickUrl = "";
	
	public String appUrl = "";

	public String summary = "";
	
	public String url = "";
	
	public int rewards = 0;
	
	public int disabled = 0;

	public int ended = 0;

	public String remark = "";
	
	public String caption = "";

	public int typeId = 0;
	
	public String extra = "";

	public int opened = 0;
	
	public int reserved = 0;
	
	public String extraInfo = "";
	
	public int tier = 0;
	
	public int taskStatus = 0;
	
	public int waiting = 0;
	
	public String endpoint = "";
	
	public int state = 0;
	
	public int limit = 0;

	public int installCount;
	
	public int progress = 0;
	
	public int remain = 0;
	
	public Offer offer;

	/**
	 * Fetched lazily from ServiceRegistry on the first updateStatus call that finds an Offer, then
	 * reused.
	 */
	private PackageTracker installChecker;

	// build offer 
	public Offer buildOffer() {
		// The Offer is built once, from the field values at the first call. Later field changes
		// reach it only through setRemain and updateStatus.
		if (offer == null) {
			offer = new Offer.Builder()
				.setId(missionId)
				.setName(name)
				.setCaption(caption)
				.setIcon(icon)
				.setRewards(rewards)
				.setPackage(packageName)
				.setRemain(remain)
				.build();
			
			// Runs once the offer field is set, so the new Offer gets a status before it is
			// returned.
			updateStatus();
		}
		
		return offer;
	}
	
	/**
	 * Writes both the field and any built Offer, because buildOffer copies remain only once.
	 */
	public void setRemain(int remain) {
		this.remain = remain;
		if (offer != null)
			offer.setRemain(remain);
	}
	
	// 更新 offer 的狀態
	public void updateStatus() {
		// Does nothing until buildOffer has run. The first matching branch wins, so the order is:
		// ended, disabled, opened, state 1, state 2, error 239/256, installCount, waiting,
		// taskStatus. For example, ended=1 with disabled=1 gives status 6.
		if (offer != null) {
			// Each branch below that calls isPackageValid relies on this lookup having produced a
			// tracker.
			if (installChecker == null)
				installChecker = ServiceRegistry.getInstance(PackageTracker.class);
			
			if (ended == 1) {
				offer.setStatus(6);
				offer.setStatusText(StringResources.getString(138));
			} else if (disabled == 1) {
				offer.setStatus(2);
				offer.setStatusText(StringResources.getString(139));
			} else if (opened == 1) {
				// An opened mission whose package passes the check gets status 3; otherwise it
				// falls back to status 1.
				if (installChecker.isPackageValid(packageName)) {
					offer.setStatus(3);
					offer.setStatusText(StringResources.getString(140));
				} else {
					offer.setStatus(1);
					offer.setStatusText(StringResources.getString(141));
				}
			} else if (state == 1) {
				if (installChecker.isPackageValid(packageName)) {
					offer.setStatus(4);
					offer.setStatusText(StringResources.getString(142));
				} else {
					offer.setStatus(1);
					offer.setStatusText(StringResources.getString(141));
				}
			} else if (state == 2) {
				offer.setStatus(5);
				offer.setStatusText(StringResources.getString(143));			
			} else if (typeId == 239
					|| typeId == 256) {
				if (installChecker.isPackageValid(packageName)) {
					// Types 239 and 256 with a valid package get status 3 if MissionStore reports
					// the package obtained, otherwise 5. For example, with opened=0, state=0,
					// typeId=239, a valid package and nothing obtained, the status is 5.
					if (MissionStore.getInstance().isObtained(packageName)) {
						offer.setStatus(3);
						offer.setStatusText(StringResources.getString(140));
					} else {
						offer.setStatus(5);
						offer.setStatusText(StringResources.getString(143));
					}
				} else {
					offer.setStatus(1);
					offer.setStatusText(StringResources.getString(141));
				}
			} else if (installCount > 0) {
				if (installChecker.isPackageValid(packageName)) {
					if (MissionStore.getInstance().isObtained(packageName)) {
						offer.setStatus(3);
						offer.setStatusText(StringResources.getString(140));
					} else {
						offer.setStatus(5);
						offer.setStatusText(StringResources.getString(143));
					}
				} else {
					offer.setStatus(1);
					offer.setStatusText(StringResources.getString(141));
				}
			} else if (waiting != 0) {
				offer.setStatus(2);
				offer.setStatusText(StringResources.getString(139));
			} else if (taskStatus == 1) {
				offer.setStatus(0);
				offer.setStatusText(StringResources.getString(144));
			} else {
				offer.setStatus(1);
				offer.setStatusText(StringResources.getString(145));
			}
		}
	}
}
