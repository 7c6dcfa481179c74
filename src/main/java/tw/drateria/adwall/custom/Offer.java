/*
 * Holds one offer's display fields and a status, status text and explanation that can change after
 * creation. A Builder fills the fixed fields. Afterwards, status, statusText, explain and remain
 * can still be changed through setters on the built object.
 */
package tw.drateria.adwall.custom;

/**
 * A mission as the custom-offer API shows it. Built by Mission.buildOffer, which keeps its status
 * up to date.
 */
public class Offer {
	/**
	 * An Integer, so it stays null when the builder's setId is never called or is given null.
	 */
	private Integer offerId;
	private String name;
	private String caption;
	private String icon;
	private int rewards;
	private String packageName;
	private int remain;
	private int status;
	/**
	 * statusText and explain start as "", so their getters return a non-null string unless a
	 * setter is given null.
	 */
	private String statusText = "";
	private String explain = "";

	public static class Builder {
		/**
		 * The builder creates its Offer up front and each setter writes into it directly. build
		 * returns that same instance rather than a copy, so builder calls made after build still
		 * change the offer already handed out.
		 */
		private Offer offer = new Offer();

		public Builder setId(Integer id) {
			offer.offerId = id;
			return this;
		}

		public Builder setName(String name) {
			offer.name = name;
			return this;
		}

		public Builder setCaption(String caption) {
			offer.caption = caption;
			return this;
		}

		public Builder setIcon(String icon) {
			offer.icon = icon;
			return this;
		}

		public Builder setRewards(int rewards) {
			offer.rewards = rewards;
			return this;
		}

		public Builder setPackage(String packageName) {
			offer.packageName = packageName;
			return this;
		}

		public Builder setRemain(int remain) {
			offer.remain = remain;
			return this;
		}

		public Offer build() {
			return offer;
		}
	}

	public Integer getOfferId() {
		return offerId;
	}

	public String getName() {
		return name;
	}

	public String getCaption() {
		return caption;
	}

	public String getIcon() {
		return icon;
	}

	public void setRemain(int remain) {
		this.remain = remain;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public String getExplain() {
		return explain;
	}

	public void setExplain(String explain) {
		this.explain = explain;
	}
}
