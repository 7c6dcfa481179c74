package tw.drateria.adwall.widget.exchange;

import android.app.Activity;

/**
 * The extra input of a "tb8591" item: the game account that receives the coins.
 */
public class CoinExchangeView extends InputExchangeView {

	public CoinExchangeView(Activity activity) {
		super(activity, new String[] {"account"}, new String[] {"請輸入遊戲帳號"}, "確認兌換");
	}
}
