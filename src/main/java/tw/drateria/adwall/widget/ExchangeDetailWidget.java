/*
 * Shows the detail page of one redeemable item and sends its exchange request. The constructor
 * builds the view tree, takes the item id from saved state or the launching intent, and then
 * either shows an error title or fetches the detail and registers on the event bus. On a
 * successful fetch, detailCallback stores the payload map in detail, fills the views and binds the
 * action button. The button first checks login, then either reveals an extra input panel for two
 * item types or asks for confirmation and calls exchange. An ExchangeEvent from the bus leads into
 * the same confirmation path, this time carrying the event's parameters.
 */
package tw.drateria.adwall.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import tw.drateria.adwall.activity.OLLoginActivity;
import tw.drateria.adwall.comm.EventBusHolder;
import tw.drateria.adwall.comm.ImageFadeListener;
import tw.drateria.adwall.comm.ImageLoaderProxy;
import tw.drateria.adwall.comm.ImageOptions;
import tw.drateria.adwall.comm.OfferwallConfig;
import tw.drateria.adwall.comm.UserSession;
import tw.drateria.adwall.event.ExchangeEvent;
import tw.drateria.adwall.image.StringResources;
import tw.drateria.adwall.imageloader.core.listener.ImageLoadingListener;
import tw.drateria.adwall.task.CommandExecutor;
import tw.drateria.adwall.task.CommandListener;
import tw.drateria.adwall.task.FetchDetailCommand;
import tw.drateria.adwall.task.Params;
import tw.drateria.adwall.task.Result;
import tw.drateria.adwall.task.ValidateUserCommand;
import tw.drateria.adwall.util.DensityUtil;
import tw.drateria.adwall.util.DialogUtil;
import tw.drateria.adwall.util.StringUtil;
import tw.drateria.adwall.widget.exchange.CoinExchangeView;
import tw.drateria.adwall.widget.exchange.ExchangeActionView;
import tw.drateria.adwall.widget.exchange.GroupExchangeView;

public class ExchangeDetailWidget extends BaseWidget {
  /**
   * Item id read in the constructor and sent under the key "id" to the fetch command.
   */
  private String itemId;
  /**
   * Payload of the fetch command, or null until a fetch succeeds; bindDetail and bindActions check
   * for null before using it.
   */
  private HashMap<String, String> detail;

  // ----------------------------
  // View (Normal)
  // ----------------------------
  private LinearLayout rootLayout;
  private Topbar topBar;
  /**
   * Holds the scrollable content and switches between the loading state, a title message and the
   * content.
   */
  private StatefulPanel stateView;
  /**
   * Last dialog returned by DialogUtil; it is passed back on each showDialog call, replaced by the
   * result, and dismissed in dismissDialogs.
   */
  private Dialog dialog;

  private ImageView iconView;
  private TextView nameView;
  private TextView subtitleView;
  private TextView priceView;

  private TextView noteView;
  private TextView introView;
  private TextView introToggle;

  private ActionButton actionButton;
  /**
   * Kept so that a new message cancels the previous toast instead of queuing behind it.
   */
  private Toast toast;

  /**
   * Hidden until the action is clicked for a type that needs extra fields; hosts bottomWidget.
   */
  private LinearLayout extraContainer;

  /**
   * Guards loadDetail against a second fetch while one is running; both branches of detailCallback
   * clear it.
   */
  private boolean requesting = false;
  /**
   * Type-specific input view created in bindDetail; it stays null for other types.
   */
  private ExchangeActionView bottomWidget = null;

  /**
   * One fade listener is shared by every icon load of this widget.
   */
  private ImageLoadingListener imageLoadListener = new ImageFadeListener();

  // ----------------------------
  // Callback (Normal)
  // ----------------------------
  private View.OnClickListener actionClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {

      // When the user is not logged in, checkLoggedIn has already opened the login screen, so this
      // click stops here and the user must tap again afterwards.
      if (!checkLoggedIn()) {
        return;
      }

      // For these two types the click swaps the action button for the extra input panel instead of
      // asking for confirmation.
      if (StringUtil.isEqual("tb8591", detail.get("type"))
          || StringUtil.isEqual("group123", detail.get("type"))) {// 需擴充欄位
        extraContainer.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.GONE);
        return;
      }

      // Other types confirm with resource 125 formatted with the item name; confirming calls
      // exchange with null, so only id and type are sent.
      showDialog(String.format(StringResources.getString(125), detail.get("name")),
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              exchange(null);
            }
          });
    }
  };

  private CommandListener detailCallback = new CommandListener() {
    @Override
    public void onFailure(Result result) {
      requesting = false;
      // Falls back to resource 19 when the result carries no message.
      stateView.setTitle(result.getString("message", StringResources.getString(19)));
      stateView.showTitle();
      // Tapping the panel after a failure shows loading and retries; requesting was cleared just
      // above, so loadDetail really starts a new fetch.
      stateView.setTouchCallback(new StatefulPanel.TouchCallback() {
        @Override
        public void onTouched(View v, MotionEvent e) {
          stateView.showLoading(false);
          loadDetail();
        }
      });
    }

    @Override
    public void onSuccess(Result result) {
      requesting = false;
      // The keys of this map (icon, name, price, note, intro, type, id) drive the views and the
      // exchange parameters.
      detail = (HashMap) result.getPayload();
      bindDetail();
      bindActions();
      // Runs after the views are filled, so the content is complete when it is revealed.
      stateView.hideAll();
    }
  };

  private CommandListener exchangeCallback = new CommandListener() {
    @Override
    public void onStart() {
      showLoading();
    }

    @Override
    public void onFailure(Result result) {
      hideLoading();
      showToast(result.getString("message", StringResources.getString(20)));
    }

    @Override
    public void onSuccess(Result result) {
      // On success, the server message is shown in a dialog with no callback; without one,
      // resource 30 is formatted with "code", which defaults to "0".
      showDialog(result.getString("message", String.format(StringResources.getString(30),
          result.getString("code", "0"))), null);
      hideLoading();
    }
  };

  private void showToast(String text) {
    // Cancelling first lets rapid messages replace each other.
    if (toast != null) {
      toast.cancel();
      toast = null;
    }
    toast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
    toast.show();
  }

  private void showDialog(String message, View.OnClickListener callback) {
    dialog = DialogUtil.showMessageDialog(getActivity(), dialog, message, callback, true);
  }

  public ExchangeDetailWidget(final Activity activity, Bundle state) {
    super(activity, state);

    // Must run before the id is read, since both the empty-id branch and loadDetail use stateView.
    initViews();

    // Restored state takes precedence over the intent extra; both use the key "id".
    if (state != null) {
      itemId = state.getString("id");
    } else {
      itemId = getActivity().getIntent().getStringExtra("id");
    }

    // Without an id, the widget shows resource 44 and neither fetches nor registers on the event
    // bus.
    if (StringUtil.isEmpty(itemId)) {
      stateView.setTitle(StringResources.getString(44));
      stateView.showTitle();
    } else {
      loadDetail();
      // Registration lets onEventMainThread receive ExchangeEvent; dismissDialogs unregisters.
      EventBusHolder.getEventBus().register(this);
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void initViews() {
    LinearLayout.LayoutParams layoutParams;
    rootLayout = new LinearLayout(getActivity());
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    rootLayout.setLayoutParams(params);
    rootLayout.setOrientation(LinearLayout.VERTICAL);
    // The vertical root puts the top bar above the state panel.
    addView(rootLayout);

    topBar = new Topbar(this.getActivity());
    topBar.setEnableMenu(false);
    topBar.setBackListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getActivity().finish();
      }
    });

    rootLayout.addView(topBar);

    LinearLayout contentLayout = new LinearLayout(getActivity());
    contentLayout.setOrientation(LinearLayout.VERTICAL);
    contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Padding is in raw pixels, unlike the icon size, which is converted from dp.
    contentLayout.setPadding(20, 20, 20, 20);

    stateView = new StatefulPanel(getActivity());
    // Full MATCH_PARENT params let the panel fill the space below the top bar.
    rootLayout.addView(stateView, params);
    stateView.getContentPanel().setBackgroundColor(Color.WHITE);

    layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.setMargins(0, 0, 0, 30);

    LinearLayout itemLayout = new LinearLayout(getActivity());
    itemLayout.setLayoutParams(layoutParams);
    itemLayout.setOrientation(LinearLayout.HORIZONTAL);
    itemLayout.setGravity(Gravity.CENTER_VERTICAL);

    iconView = new ImageView(getActivity());
    // A 55dp square icon, converted to pixels for the screen density.
    iconView.setLayoutParams(new ViewGroup.LayoutParams(DensityUtil.dpToPx(getActivity(), 55.0f),
        DensityUtil.dpToPx(this.getActivity(), 55.0f)));
    itemLayout.addView(iconView);

    nameView = new TextView(getActivity());
    nameView.setTextSize(16);
    nameView.setTextColor(Color.parseColor("#444444"));

    subtitleView = new TextView(getActivity());
    subtitleView.setTextSize(12);
    subtitleView.setTextColor(Color.RED);

    LinearLayout titleLayout = new LinearLayout(getActivity());
    // Weight 1 makes the title column take the remaining width, which pushes the price to the
    // right edge.
    titleLayout.setLayoutParams(new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    titleLayout.setOrientation(LinearLayout.VERTICAL);
    titleLayout.addView(nameView);
    titleLayout.addView(subtitleView);
    titleLayout.setPadding(10, 0, 0, 0);

    itemLayout.addView(titleLayout);

    priceView = new TextView(getActivity());
    priceView.setTextSize(14);
    priceView.setTextColor(Color.parseColor("#444444"));
    itemLayout.addView(priceView);

    contentLayout.addView(itemLayout);

    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    actionButton = new ActionButton(getActivity());
    actionButton.setButtonPadding(10, 20, 10, 20);
    actionButton.setLayoutParams(layoutParams);
    contentLayout.addView(actionButton);

    extraContainer = new LinearLayout(getActivity());
    extraContainer.setLayoutParams(new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    extraContainer.setVisibility(View.GONE);
    contentLayout.addView(extraContainer);

    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.setMargins(0, 20, 0, 0);
    noteView = new TextView(getActivity());
    noteView.setLayoutParams(layoutParams);
    noteView.setTextSize(14);
    noteView.setLineSpacing(4, 1.3f);
    // Linkify.ALL together with LinkMovementMethod makes links in the note text clickable.
    noteView.setAutoLinkMask(Linkify.ALL);
    noteView.setMovementMethod(LinkMovementMethod.getInstance());
    noteView.setTextColor(Color.parseColor("#444444"));
    contentLayout.addView(noteView);

    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.setMargins(0, 20, 0, 0);
    introToggle = new TextView(getActivity());
    introToggle.setPadding(0, 5, 0, 5);
    // No click listener is set on the toggle; bindDetail only shows or hides it.
    introToggle.setText(StringResources.getString(128));
    introToggle.setBackgroundColor(Color.parseColor("#93D3EB"));
    introToggle.setGravity(Gravity.CENTER);
    introToggle.setTextColor(Color.WHITE);
    introToggle.setLayoutParams(layoutParams);
    contentLayout.addView(introToggle);

    introView = new TextView(getActivity());
    // shares the layout params of the note text
    introView.setLayoutParams(noteView.getLayoutParams());
    introView.setTextSize(14);
    introView.setLineSpacing(4, 1.3f);
    introView.setAutoLinkMask(Linkify.ALL);
    introView.setMovementMethod(LinkMovementMethod.getInstance());
    introView.setTextColor(Color.parseColor("#444444"));
    contentLayout.addView(introView);

    // The ScrollView lets long notes and intros scroll inside the state panel.
    ScrollView mainView = new ScrollView(getActivity());
    mainView.setLayoutParams(params);
    mainView.addView(contentLayout);

    stateView.addContent(mainView);
  }

  private void bindDetail() {
    if (detail != null) {
      // The icon is loaded only when the value is non-empty; otherwise iconView is left unchanged.
      if (!StringUtil.isEmpty(detail.get("icon"))) {
        ImageLoaderProxy.imageLoader().displayImage(detail.get("icon"), iconView,
            ImageOptions.build(), imageLoadListener);
      }
      topBar.setTitle(StringResources.getString(8));
      nameView.setText(detail.get("name"));
      priceView
          .setText(detail.get("price") + OfferwallConfig.getInstance().getPointUnit());
      // The note is shown only when the key exists, with its HTML rendered by Html.fromHtml.
      if (detail.containsKey("note")) {

        noteView.setVisibility(View.VISIBLE);
        noteView.setText(Html.fromHtml(detail.get("note")));
      } else {
        noteView.setVisibility(View.GONE);
      }
      // The intro text is set when the key exists, but the toggle below depends on a non-empty
      // value; introView's own visibility is never changed.
      if (detail.containsKey("intro")) {

        introView.setText(Html.fromHtml(detail.get("intro")));
      }

      if (!StringUtil.isEmpty(detail.get("intro"))) {
        introToggle.setVisibility(View.VISIBLE);
      } else {
        introToggle.setVisibility(View.GONE);
      }

      // These type strings match the click handler, so the panel it reveals holds CoinExchangeView
      // or GroupExchangeView.
      if (StringUtil.isEqual("tb8591", detail.get("type"))) {// 需擴充欄位
        bottomWidget = new CoinExchangeView(getActivity());
      } else if (StringUtil.isEqual("group123", detail.get("type"))) {// 需擴充欄位

        bottomWidget = new GroupExchangeView(getActivity());
      }
      if (bottomWidget != null) {
        extraContainer.addView((View) bottomWidget,
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
      }
    }
  }

  private void bindActions() {
    if (detail != null) {
      actionButton.bind(StringResources.getString(117), 0, actionClickListener);
    }
  }

  @Override
  public void dismissDialogs() {
    // Order: the type-specific view's dialogs are dismissed first, then the widget unregisters
    // from the bus, then its own dialog is dismissed.
    if (bottomWidget != null)
      bottomWidget.dismissDialogs();

    EventBusHolder.getEventBus().unregister(this);

    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
  }

  private void loadDetail() {
    // Returns silently while a fetch is running.
    if (!requesting) {
      requesting = true;
      Params params = new Params();
      params.put("id", itemId);

      CommandExecutor.getInstance().execute(FetchDetailCommand.class, params,
          detailCallback);
    }
  }

  /**
   * showLoading and hideLoading bracket the exchange command through stateView.
   */
  private void showLoading() {
    stateView.showLoading(true);
  }

  private void hideLoading() {
    stateView.hideAll();
  }

  /**
   * Returns true when a session is logged in; otherwise it launches OLLoginActivity and returns
   * false.
   */
  private boolean checkLoggedIn() {
    boolean passed = true;
    if (!UserSession.getInstance().isLoggedIn()) {
      Intent intent = new Intent(getActivity(), OLLoginActivity.class);
      getActivity().startActivity(intent);
      passed = false;
    }

    return passed;
  }

  public void exchange(final HashMap<String, String> params) {

    // Hides the soft keyboard of the focused view, if any, before sending.
    InputMethodManager inputManager = (InputMethodManager) getActivity()
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    if (inputManager != null && inputManager.isActive()) {
      // 隱藏軟鍵盤開始
      if (getActivity().getCurrentFocus() != null
          && getActivity().getCurrentFocus().getWindowToken() != null) {
        inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
      }
      // 隱藏軟鍵盤結束
    }

    // The caller's map is used directly, and id and type are written into it, overwriting any
    // existing keys with those names; for example {"account":"x"} becomes
    // {"account":"x","id":…,"type":…}. A null map becomes a new empty one.
    HashMap<String, String> exchangeParams = params;
    if (exchangeParams == null) {
      exchangeParams = new HashMap<String, String>();
    }

    exchangeParams.put("id", detail.get("id"));
    exchangeParams.put("type", detail.get("type"));
    Params execParams = new Params();
    // The whole map is nested under the single key "params".
    execParams.put("params", exchangeParams);

    // exchangeCallback shows loading on start, then a toast on failure or a message dialog on
    // success.
    CommandExecutor.getInstance().execute(ValidateUserCommand.class, execParams,
        exchangeCallback);
  }

  /**
   * The event bus calls this on the main thread. A non-empty message is only shown as a toast; an
   * empty message leads to the confirmation dialog, which calls exchange with the event's
   * parameters.
   */
  public void onEventMainThread(final ExchangeEvent event) {
    if (!StringUtil.isEmpty(event.message)) {
      showToast(event.message);
    } else {
      showDialog(String.format(StringResources.getString(125), detail.get("name")),
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              exchange(event.params);
            }
          });
    }
  }
}
