package tw.drateria.adwall.widget.exchange;

import android.app.Activity;

/**
 * The extra input of a "group123" item: the receiver's name and phone.
 */
public class GroupExchangeView extends InputExchangeView {

	public GroupExchangeView(Activity activity) {
		super(activity, new String[] {"name", "phone"}, new String[] {"請輸入收件人姓名", "請輸入收件人手機號碼"}, "確認兌換");
	}
}
