package tw.drateria.adwall;

import java.util.ArrayList;

/**
 * The rewards of one points broadcast.
 */
public class OLRewardResultList extends ArrayList<OLRewardResult> {

	public void addOLRewardResult(OLRewardResult result) {
		add(result);
	}
}
