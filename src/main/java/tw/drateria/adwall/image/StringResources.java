package tw.drateria.adwall.image;

import java.util.HashMap;

/**
 * The SDK's string table: the integer ids the code asks for, mapped to Traditional Chinese
 * (zh-TW) texts. The texts were written for this project from each call site (labels, prompts,
 * buttons, messages and format strings with exactly the placeholders their callers pass). Ids keep
 * the values the code uses; an unknown id gives "".
 */
public final class StringResources {

	private static final HashMap<Integer, String> TEXTS = new HashMap<Integer, String>();

	static {
		// Pull-to-refresh header and list footer (PullRefreshView, PullRefreshListView)
		TEXTS.put(1, "放開即可更新");
		TEXTS.put(2, "下拉即可更新");
		TEXTS.put(3, "更新中…");
		TEXTS.put(4, "更新完成");
		TEXTS.put(5, "最後更新：");
		TEXTS.put(6, "載入更多中…");

		// Offer wall tabs and titles, point unit
		TEXTS.put(7, "賺取點數");
		TEXTS.put(8, "兌換商品");
		TEXTS.put(9, "點");

		// Mission list rows (AdListFragment) and shared action labels
		TEXTS.put(10, "下載並開啟應用程式即可獲得點數");
		TEXTS.put(11, "查看活動");
		TEXTS.put(12, "已完成");
		TEXTS.put(13, "名額已滿");
		TEXTS.put(14, "已結束");
		TEXTS.put(15, "領取獎勵");
		TEXTS.put(16, "前往安裝");
		TEXTS.put(17, "暫停中");
		TEXTS.put(18, "開始任務");
		TEXTS.put(19, "載入失敗，請輕觸畫面重試");
		TEXTS.put(20, "操作失敗，請稍後再試");
		TEXTS.put(21, "目前沒有可進行的任務");

		// Dialogs
		TEXTS.put(22, "提示");
		TEXTS.put(23, "取消");
		TEXTS.put(25, "即將前往任務頁面，請依照說明完成任務以獲得點數");
		// %s: a time such as "2小時" or "30分鐘" (built from 31 / 32)
		TEXTS.put(26, "任務領取成功！請在 %s 內完成任務以獲得點數");
		TEXTS.put(27, "關閉");
		TEXTS.put(28, "確定");
		// %s: AppUtils.formatDuration(seconds left)
		TEXTS.put(29, "任務保留時間：%s");
		// %s: a result code, passed as an int at some sites and as a String at others
		TEXTS.put(30, "處理結果代碼：%s");
		TEXTS.put(31, "小時");
		TEXTS.put(32, "分鐘");

		// Mission detail action button and messages (MissionDetailView, OfferHelper)
		TEXTS.put(33, "任務已完成");
		TEXTS.put(34, "審核中");
		TEXTS.put(35, "不符合任務資格");
		TEXTS.put(36, "領取獎勵");
		TEXTS.put(37, "任務暫停中");
		TEXTS.put(38, "名額已滿");
		// %s: the app's name, %d: minutes of use
		TEXTS.put(39, "請開啟「%s」並持續使用 %d 分鐘，即可領取獎勵");
		TEXTS.put(40, "立即開啟");
		TEXTS.put(41, "恭喜！點數已發送");
		TEXTS.put(43, "請透過本頁下載安裝；若先前已安裝過此應用程式，將無法獲得點數");
		TEXTS.put(44, "參數錯誤，無法顯示此頁面");

		// User center (UserCenterView) and records
		TEXTS.put(46, "任務獎勵紀錄");
		TEXTS.put(47, "兌換紀錄");
		TEXTS.put(49, "帳號：");
		TEXTS.put(50, "點數：");
		TEXTS.put(52, "服務條款");
		TEXTS.put(53, "意見回報");
		TEXTS.put(54, "更換手機號碼");

		// Login and registration
		TEXTS.put(57, "登入");
		TEXTS.put(58, "會員登入");
		TEXTS.put(59, "註冊");
		TEXTS.put(62, "請先登入會員");
		TEXTS.put(63, "手機號碼");
		TEXTS.put(64, "密碼");
		TEXTS.put(65, "確認密碼");
		TEXTS.put(66, "驗證碼");
		TEXTS.put(67, "送出");
		TEXTS.put(68, "取得驗證碼");

		// Logout
		TEXTS.put(72, "確定要登出嗎？");
		TEXTS.put(73, "登出");
		TEXTS.put(74, "請先登入會員再使用此功能");

		// Feedback (FeedbackPage)
		TEXTS.put(76, "主旨");
		TEXTS.put(77, "內容");
		TEXTS.put(78, "附加圖片（最多 4 張）");
		TEXTS.put(80, "請輸入主旨");
		TEXTS.put(81, "請輸入內容");
		TEXTS.put(82, "處理中，請稍候…");

		// Password and phone forms
		TEXTS.put(83, "修改密碼");
		TEXTS.put(84, "目前密碼");
		TEXTS.put(85, "新密碼");
		TEXTS.put(86, "確認新密碼");
		TEXTS.put(87, "請輸入目前密碼");
		TEXTS.put(88, "請輸入新密碼");
		TEXTS.put(89, "請再次輸入新密碼");
		TEXTS.put(90, "新手機號碼");
		// %d: the result code (an int)
		TEXTS.put(91, "載入失敗（錯誤代碼：%d）");
		TEXTS.put(92, "取回密碼");
		TEXTS.put(93, "請輸入註冊時使用的手機號碼，密碼將以簡訊傳送給您");
		TEXTS.put(94, "忘記密碼？");
		TEXTS.put(95, "請輸入手機號碼");
		TEXTS.put(96, "手機號碼格式不正確");
		TEXTS.put(97, "請輸入密碼");
		TEXTS.put(98, "密碼至少需要 6 個字元");
		TEXTS.put(99, "兩次輸入的密碼不一致");
		TEXTS.put(100, "請輸入驗證碼");
		TEXTS.put(101, "驗證碼已傳送至您的手機，請輸入簡訊中的驗證碼");
		TEXTS.put(102, "驗證碼格式不正確");
		TEXTS.put(103, "請先同意服務條款");
		TEXTS.put(104, "我已閱讀並同意");
		TEXTS.put(105, "服務條款");
		TEXTS.put(106, "顯示密碼");

		// Default country list for the login and register spinners: [dialling code, shown name],
		// as OfferwallConfig.parseCountries reads it (code is the map key that is sent).
		TEXTS.put(107, "[[\"886\",\"台灣 +886\"],[\"852\",\"香港 +852\"],[\"853\",\"澳門 +853\"],"
				+ "[\"86\",\"中國大陸 +86\"],[\"65\",\"新加坡 +65\"],[\"60\",\"馬來西亞 +60\"],"
				+ "[\"81\",\"日本 +81\"],[\"1\",\"美國／加拿大 +1\"]]");

		TEXTS.put(108, "更換手機號碼");
		TEXTS.put(109, "尚未完成手機驗證，確定要離開嗎？");
		TEXTS.put(110, "密碼修改成功");
		TEXTS.put(111, "手機號碼更換成功");

		// Offer wall notice shown while the remote config says "test"
		TEXTS.put(116, "測試模式：任務獎勵不會實際發放");

		// Exchange (ExchangeDetailWidget, TabsFragment)
		TEXTS.put(117, "立即兌換");
		TEXTS.put(118, "附上記錄檔以協助排除問題");
		// %s: the item's name
		TEXTS.put(125, "確定要兌換「%s」嗎？");
		TEXTS.put(126, "點數卡");
		TEXTS.put(127, "實體商品");
		TEXTS.put(128, "商品介紹");

		// Mission start confirmation, progress and results
		TEXTS.put(131, "此任務需先領取，並依照說明完成指定步驟才能獲得點數。確定要領取嗎？");
		TEXTS.put(133, "任務領取成功！請依照說明完成任務以獲得點數");
		TEXTS.put(134, "領取任務");
		TEXTS.put(135, "任務進度");
		TEXTS.put(136, "感謝您的回報，我們將盡快處理");
		TEXTS.put(137, "載入中，請稍候…");

		// Offer status texts (Mission.updateStatus); also the custom offer's button label
		TEXTS.put(138, "任務已結束");
		TEXTS.put(139, "任務已關閉");
		TEXTS.put(140, "領取獎勵");
		TEXTS.put(141, "前往安裝");
		TEXTS.put(142, "審核中");
		TEXTS.put(143, "不符合任務資格");
		TEXTS.put(144, "名額已滿，請稍後再試");
		TEXTS.put(145, "開始任務");

		// Tabs and user center sections
		TEXTS.put(146, "團購");
		TEXTS.put(147, "回報記錄");
		TEXTS.put(148, "其他");
		TEXTS.put(149, "個人資料");
		TEXTS.put(150, "紀錄查詢");
		TEXTS.put(151, "購物紀錄");

		// Messages reached only through OfferHelper.getMessage(status)
		TEXTS.put(152, "此任務名額已滿");
		TEXTS.put(153, "您已達到此任務的參加次數上限");
		TEXTS.put(154, "任務審核中，請稍後再查看結果");
	}

	private StringResources() {
	}

	/** The text for {@code id}, or "" when the table has none. */
	public static String getString(int id) {
		String text = TEXTS.get(id);
		return text == null ? "" : text;
	}
}
