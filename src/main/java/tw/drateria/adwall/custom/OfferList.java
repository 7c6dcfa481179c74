package tw.drateria.adwall.custom;

import java.util.ArrayList;
import java.util.List;

/**
 * The offers of one list request, in the server's order.
 */
public class OfferList {
	private final List<Offer> offers = new ArrayList<Offer>();

	void add(Offer offer) {
		offers.add(offer);
	}

	public int size() {
		return offers.size();
	}

	public Offer get(int index) {
		return offers.get(index);
	}
}
