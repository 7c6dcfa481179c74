package tw.drateria.adwall.widget.exchange;

/**
 * The extra input of an exchange item that needs one; it posts an ExchangeEvent when confirmed.
 */
public interface ExchangeActionView {
	void dismissDialogs();
}
