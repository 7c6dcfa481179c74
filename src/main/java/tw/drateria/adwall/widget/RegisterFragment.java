/*
 * Builds a phone-number registration form in code and drives its two server requests. onCreate
 * fills parallel lists of country codes and names from the configuration. onCreateView lays out a
 * country spinner and phone field, password and confirm fields, a code field beside a send-code
 * button, the register button, a pre-checked agreement box with a link, and a show-password box.
 * The send-code button posts the number and, on success, starts a one-second Timer whose ticks
 * lower countdown and post message 1 to handler, which relabels the button. The register button
 * validates the form, posts it, and on success stores the token and user id and finishes the
 * activity.
 */
package tw.drateria.adwall.widget;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

import tw.drateria.adwall.activity.OLLoginActivity;
import tw.drateria.adwall.activity.OLWebViewActivity;
import tw.drateria.adwall.comm.OfferwallConfig;
import tw.drateria.adwall.comm.RequestParamsBuilder;
import tw.drateria.adwall.comm.UrlStore;
import tw.drateria.adwall.comm.UserSession;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import tw.drateria.adwall.image.ImageAssets;
import tw.drateria.adwall.image.StringResources;
import tw.drateria.adwall.util.DensityUtil;
import tw.drateria.adwall.util.HttpClient;
import tw.drateria.adwall.util.JsonResponse;
import tw.drateria.adwall.util.Logger;
import tw.drateria.adwall.util.StringUtil;

/**
 * onClick serves only the register button; the send-code button uses sendCodeListener instead.
 */
public class RegisterFragment extends Fragment implements View.OnClickListener, Refreshable {
    
    private LinearLayout rootLayout;
    /**
     * Holds the form. Its content panel gets padding and a white background, and contentLayout
     * goes in through addContent.
     */
    private StatefulPanel formView;
    private ClearableEditText phoneField;
    private ClearableEditText passwordField;
    private ClearableEditText confirmPasswordField;
    private ClearableEditText verifyCodeField;
    private GrayButton registerButton;
    private GrayButton sendCodeButton;
    private Toast toast;
    private Spinner countrySpinner;
    /**
     * Created anew by each startCountdown call; onDestroy cancels the most recent one.
     */
    private Timer countdownTimer;
    private CheckBox agreeCheckBox;
    private CheckBox showPasswordBox;
    private ProgressDialog progressDialog;
    private ScrollView scrollView;
    /**
     * Seconds left before the send-code button is enabled again; 0 means no countdown is running.
     * The timer thread writes it and handler reads it on its own thread.
     */
    private int countdown = 0;
    /**
     * Filled together in onCreate and aligned by index. The spinner displays countryNames, while
     * requests send the countryCodes entry at the same position.
     */
    private List<String> countryCodes = new ArrayList<String>();
    private List<String> countryNames = new ArrayList<String>();

    private View.OnClickListener sendCodeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This lookup needs at least one country. With an empty list the spinner has no
            // selection, so the position is -1 and get throws.
            String code = countryCodes.get(countrySpinner.getSelectedItemPosition());
            String phone = phoneField.getText().toString();
    
            // A number shorter than 5 characters is rejected before any request is made; for
            // example, "1234" shows string 96.
            if(StringUtil.isEmpty(phone)){
                showToast(StringResources.getString(95));
            }else if(phone.length() < 5){
                showToast(StringResources.getString(96));
            }else{
    
                // This dialog can be cancelled, unlike the one for registration, so the user can
                // back out of it while the code is sent. Cancelling does not touch the request,
                // which keeps running.
                showProgress(true);
                
                RequestParamsBuilder requestParams = new RequestParamsBuilder();
                requestParams.put("country", code);
                requestParams.put("phone", phone);
                requestParams.put("type", "bind");

                AsyncHttpClient client = HttpClient.getClient();
                AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
    
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            byte[] responseBody, Throwable error) {
                        showToast(StringResources.getString(20));
                        hideProgress();
                    }
    
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        Logger.debug(content);
                        JsonResponse response = new JsonResponse(content);
                        if(response.getCode() == 1111){
                            // On success the button is disabled at once and countdown starts at
                            // 30. The first tick, which runs immediately, shows 29, and the button
                            // comes back about 29 seconds later.
                            sendCodeButton.setEnabled(false);
                            countdown = 30;
                            startCountdown();
        
                        }else{
                            if(!StringUtil.isEmpty(response.getString("message"))){
                                showToast(response.getString("message"));
                            }
                        }
                        // Runs after either branch, so the dialog closes whether the code was sent
                        // or refused.
                        hideProgress();
                    }
                };
    
                String url = UrlStore.getInstance().getUrl(1002);
                client.post(url, requestParams.build(), handler);
    
            }
        }
    };
    
    // message 1 refreshes the send-code button with the remaining countdown
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // Created with no looper argument, so messages run on the thread that built the fragment.
        // The timer thread cannot touch views and posts here instead. Updates are skipped while
        // the fragment is being removed.
        public void handleMessage(Message msg) {
            if(!isRemoving()){
                switch(msg.what){
                    case 1:
                        // Example: with countdown at 12, the button shows string 68 followed by
                        // "(12)" and stays disabled. At 0 the plain label returns and the button
                        // is enabled.
                        if(countdown > 0){
                            sendCodeButton.setText(StringResources.getString(68) + "(" + countdown + ")");
                            sendCodeButton.setEnabled(false);
                        }else{
                            sendCodeButton.setText(StringResources.getString(68));
                            sendCodeButton.setEnabled(true);
                        }
                        break;
                }
            }
        }
    };
    
    /**
     * Returns a horizontal, vertically centred row whose pixel margins come from the arguments;
     * the agreement row is built with it.
     */
    private LinearLayout createRow(int left, int top, int right, int bottom){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(left, top, right, bottom);
        
        LinearLayout row = new LinearLayout(getActivity());
        row.setLayoutParams(params);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setOrientation(LinearLayout.HORIZONTAL);
        return row;
    }
    
    private void showToast(String msg){
        // A request answered after the fragment was destroyed has no activity left to show it in.
        if(getActivity() == null){
            return;
        }
        // Cancels the previous toast so a new message replaces it rather than waiting behind it.
        if(toast != null){
            toast.cancel();
            toast = null;
        }
        if(toast == null){
            toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
        }
        toast.show();
    }
    
    /**
     * The dialog is created on first use and then reused. Only whether it can be cancelled changes
     * per call: true for the code request, false for registration.
     */
    private void showProgress(boolean cancelable){
        if(progressDialog == null){
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(StringResources.getString(82));
        }
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }
    
    /**
     * Builds a checkbox whose box image switches with its checked state.
     */
    private CheckBox createCheckBox(String text){

        Drawable uncheckedDrawable = ImageAssets.loadDrawableSafe(getActivity(), "ol_sdk_check_box_n.png");
        Drawable checkedDrawable = ImageAssets.loadDrawableSafe(getActivity(), "ol_sdk_check_box_s.png");

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_checked}, checkedDrawable);
        // A state list uses the first entry whose states match, so the empty default has to come
        // after the checked entry; placed first, it would always win.
        drawable.addState(new int[]{}, uncheckedDrawable);

        CheckBox checkBox = new CheckBox(getActivity());
        checkBox.setText(text);
        checkBox.setTextColor(Color.parseColor("#ff666666"));
        checkBox.setLayoutParams(new LinearLayout.LayoutParams(DensityUtil.dpToPx(getActivity(), 23), DensityUtil.dpToPx(getActivity(), 23)));
        checkBox.setButtonDrawable(drawable);

        return checkBox;
    }
    
    /**
     * Hides rather than dismisses so showProgress can reuse the dialog; onDestroy dismisses it.
     */
    private void hideProgress(){
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.hide();
        }
    }

    /**
     * Schedules ticks on the Timer's own thread, the first at once and then every 1000 ms. Each
     * tick lowers countdown by one while it is above zero and cancels the timer once it reaches
     * zero. Every tick posts message 1, so the last tick restores the button label.
     */
    private void startCountdown(){
        countdownTimer = new Timer();
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(countdown > 0){
                    countdown--;
                }
                if(countdown <= 0){
                    // Cancelling from inside run still lets this run finish, including the message
                    // sent below.
                    countdownTimer.cancel();
                }
                handler.sendEmptyMessage(1);
            }
        }, 0, 1000);
    }

    /**
     * Copies the activity's phone value into the phone field and puts the cursor at the end. The
     * cast requires the host to be OLLoginActivity.
     */
    @Override
    public void refreshIfStale() {
        phoneField.setText(((OLLoginActivity)getActivity()).phone);
        phoneField.requestFocus();
        phoneField.setSelection(phoneField.getText().length());
    }

    /**
     * Writes the current phone text back to the activity's phone value, which refreshIfStale
     * reads.
     */
    @Override
    public void onPageHidden() {
        ((OLLoginActivity)getActivity()).phone = phoneField.getText().toString();
    }

    @Override
    public void onClick(View v) {
        // As in sendCodeListener, this lookup needs a selected country.
        String code = countryCodes.get(countrySpinner.getSelectedItemPosition());
        String phone = phoneField.getText().toString();
        String password = passwordField.getText().toString();
        String confirm = confirmPasswordField.getText().toString();
        String verifyCode = verifyCodeField.getText().toString();

        // Checks stop at the first failure. Example: password "abc123", show-password unchecked
        // and confirm left empty fails the match check with string 99, because an empty confirm
        // differs from the password. With the box checked, the check is skipped, and a code of
        // "123" then fails the 4-character minimum with string 102.
        if(StringUtil.isEmpty(phone)){
            showToast(StringResources.getString(95));
        }else if(phone.length() < 5){
            showToast(StringResources.getString(96));
        }else if(StringUtil.isEmpty(password)){
            showToast(StringResources.getString(97));
        }else if(password.length() < 6){
            showToast(StringResources.getString(98));
        }else if(!showPasswordBox.isChecked() && !StringUtil.isEqual(password, confirm)){
            showToast(StringResources.getString(99));
        }else if(StringUtil.isEmpty(verifyCode)){
            showToast(StringResources.getString(100));
        }else if(verifyCode.length() < 4){
            showToast(StringResources.getString(102));
        }else if(!agreeCheckBox.isChecked()){
            // The agreement box starts checked in onCreateView, so this fails only if the user has
            // cleared it.
            showToast(StringResources.getString(103));
        }else{

            // Cannot be cancelled, so the dialog stays up until hideProgress runs in the response
            // handler.
            showProgress(false);
            RequestParamsBuilder builder = new RequestParamsBuilder();
            builder.put("country", code);
            builder.put("phone", phone);
            builder.put("password", password);
            // The confirm text is not sent; it serves only the local match check.
            builder.put("verify", verifyCode);
            
            AsyncHttpClient client = HttpClient.getClient();
            AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

                @SuppressWarnings("deprecation")
                @Override
                public void onFailure(int statusCode, Header[] headers,
                        byte[] responseBody, Throwable error) {
                    showToast(StringResources.getString(20));
                    // hideProgress does not depend on the activity, so it runs even when showToast
                    // has returned early because the fragment is detached.
                    hideProgress();
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    JsonResponse jsonResponse = new JsonResponse(content);
                    // Token and user id are saved before the activity finishes, and kept even when
                    // the fragment is already gone. hideProgress still runs afterwards.
                    if(jsonResponse.getCode() == 1111){
                        UserSession.getInstance().setToken(jsonResponse.getString("token"));
                        UserSession.getInstance().setUid(jsonResponse.getString("userId"));
                        UserSession.getInstance().save();
                        if(getActivity() != null){
                            getActivity().finish();
                        }

                    }else{
                        if(!StringUtil.isEmpty(jsonResponse.getString("message"))){
                            showToast(jsonResponse.getString("message"));
                        }
                    }
                    hideProgress();
                }
            };

            String url = UrlStore.getInstance().getUrl(1003);
            // Returns immediately; the handler runs when the response arrives.
            client.post(url, builder.build(), handler);

            // After the request is sent, the keyboard is closed only if the activity has a focused
            // view with a window token; otherwise it is left as it is.
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(inputManager != null && inputManager.isActive()
                    && getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {
                inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both lists take the map's iteration order in the same loop, which keeps them aligned by
        // index. This runs before onCreateView builds the spinner adapter from countryNames.
        for(Map.Entry<String, String> entry : OfferwallConfig.getInstance().getRegistCountries().entrySet()) {
            countryCodes.add(entry.getKey());
            countryNames.add(entry.getValue());
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // This root layout is wrapped in the ScrollView built at the end, which is the view this
        // method returns.
        rootLayout = new LinearLayout(getActivity());
        ViewGroup.LayoutParams rootLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(rootLayoutParams);
        rootLayout.setBackgroundColor(Color.parseColor("#e9ebe6"));
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        formView = new StatefulPanel(getActivity());
        rootLayout.addView(formView, rootLayoutParams);
        formView.getContentPanel().setPadding(20, 20, 20, 20);
        formView.getContentPanel().setBackgroundColor(Color.WHITE);

        // 10 dp and 6 dp converted to pixels for this device's density. The plain 20 and 10 values
        // used elsewhere in this method are raw pixels.
        int padding = DensityUtil.dpToPx(getActivity(), 10);

        int smallPadding = DensityUtil.dpToPx(getActivity(), 6);
        LinearLayout contentLayout = new LinearLayout(getActivity());
        contentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(padding, 0, padding, 0);
        contentLayout.setGravity(Gravity.CENTER_VERTICAL);

        // One LayoutParams object is shared by the phone row, both password fields and the code
        // row, so changing it later would change all of them at once.
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(0, padding, 0, padding);
        LinearLayout phoneRow = new LinearLayout(getActivity());
        phoneRow.setLayoutParams(rowParams);
        phoneRow.setGravity(Gravity.CENTER_VERTICAL);
        phoneRow.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.addView(phoneRow);

        // country pickup spinner
        NinePatchDrawable dropdownNormal = ImageAssets.loadNinePatchDrawable(getActivity(), "ol_sdk_dropdown_normal.9.png");
        NinePatchDrawable dropdownPressed = ImageAssets.loadNinePatchDrawable(getActivity(), "ol_sdk_dropdown_pressed.9.png");

        StateListDrawable drawable = new StateListDrawable();
        // The pressed entry comes first and the empty default last, because the first matching
        // entry wins.
        drawable.addState(new int[]{android.R.attr.state_pressed}, dropdownPressed);
        drawable.addState(new int[]{}, dropdownNormal);
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        spinnerParams.setMargins(0, 0, padding, 0);
        countrySpinner = new Spinner(getActivity());
        countrySpinner.setLayoutParams(spinnerParams);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, countryNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);
        countrySpinner.setBackgroundDrawable(drawable);
        countrySpinner.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);

        phoneRow.addView(countrySpinner);

        // Phone field

        phoneField = new ClearableEditText(getActivity());
        // MATCH_PARENT width with weight 1 beside a wrap-content spinner makes the field take
        // whatever width the spinner leaves.
        phoneField.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        phoneField.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneField.setHint(StringResources.getString(63));
        phoneRow.addView(phoneField);

        // password field; id 1000 lets the show-password toggle find it when focused
        passwordField = new ClearableEditText(getActivity());
        passwordField.getEditText().setId(1000);
        passwordField.setLayoutParams(rowParams);
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setHint(StringResources.getString(64));
        contentLayout.addView(passwordField);

        // password confirm
        confirmPasswordField = new ClearableEditText(getActivity());
        confirmPasswordField.setLayoutParams(rowParams);
        confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPasswordField.setHint(StringResources.getString(65));
        contentLayout.addView(confirmPasswordField);

        LinearLayout verifyCodeLayout = new LinearLayout(getActivity());
        verifyCodeLayout.setLayoutParams(rowParams);
        verifyCodeLayout.setGravity(Gravity.CENTER);
        verifyCodeLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.addView(verifyCodeLayout);

        verifyCodeField = new ClearableEditText(getActivity());
        verifyCodeField.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        verifyCodeField.setInputType(InputType.TYPE_CLASS_NUMBER);
        verifyCodeField.setHint(StringResources.getString(66));
        verifyCodeLayout.addView(verifyCodeField);

        sendCodeButton = new GrayButton(getActivity());
        // The code field and this button both have weight 1, so they split the row about equally,
        // less the button's 10px left margin.
        LinearLayout.LayoutParams sendCodeButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        sendCodeButton.setText(StringResources.getString(68));
        sendCodeButtonParams.setMargins(10, 0, 0, 0);
        sendCodeButton.setLayoutParams(sendCodeButtonParams);
        verifyCodeLayout.addView(sendCodeButton);
        sendCodeButton.setOnClickListener(sendCodeListener);

        LinearLayout.LayoutParams registerButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        registerButtonParams.setMargins(0, 20, 0, 0);
        registerButton = new GrayButton(getActivity());
        registerButton.setLayoutParams(registerButtonParams);
        registerButton.setText(StringResources.getString(59));
        contentLayout.addView(registerButton);
        // Registration goes through this fragment's onClick.
        registerButton.setOnClickListener(this);
        
        LinearLayout agreeLayout = createRow(0, 16, 0, 0);
        agreeCheckBox = createCheckBox(StringResources.getString(104));
        // Starts checked, so the agreement check in onClick passes unless the user clears it.
        agreeCheckBox.setChecked(true);
        contentLayout.addView(agreeLayout);
        agreeLayout.addView(agreeCheckBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        
        TextView agreement = new TextView(getActivity());
        agreement.setText(StringResources.getString(105));
        agreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        agreement.setTextColor(Color.BLUE);
        agreeLayout.addView(agreement, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Tapping the underlined text opens OLWebViewActivity with string 52 as the title and URL
        // 2001 as the page.
        agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), OLWebViewActivity.class);
                intent.putExtra("title", StringResources.getString(52));
                intent.putExtra("url", UrlStore.getInstance().getUrl(2001));
                getActivity().startActivity(intent);
            }
        });

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 20, 0, 0);
        showPasswordBox = createCheckBox(StringResources.getString(106));
        contentLayout.addView(showPasswordBox, layoutParams);
        showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                // Checking the box hides the confirm field and shows the password as plain text,
                // and onClick then skips the match check. Unchecking shows the confirm field again
                // and restores the hidden password type.
                if (checked) {
                    confirmPasswordField.setVisibility(View.GONE);
                    passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                } else {
                    confirmPasswordField.setVisibility(View.VISIBLE);
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }

                // Only the password field's inner edit text has id 1000, so the cursor moves to
                // the end only when that field holds focus.
                View focus = formView.findFocus();
                if (focus != null) {
                    if (focus.getId() == 1000) {
                        passwordField.setSelection(passwordField.getText().length());
                    }
                }
            }
        });

        formView.addContent(contentLayout);

        formView.hideAll();
        
        scrollView = new ScrollView(getActivity());
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        scrollView.setBackgroundColor(Color.WHITE);
        scrollView.addView(rootLayout);
        // A view saves and restores its state, such as the scroll position, only when it has an
        // id. This one is fixed, so a view made again after a rotation gets the saved state back.
        scrollView.setId(1002);
        return scrollView;
    }

    @Override
    public void onDestroy() {
        // Dismissing the dialog releases its window, and cancelling the timer stops further
        // countdown ticks from being scheduled after the fragment is gone.
        super.onDestroy();
        if (progressDialog != null) progressDialog.dismiss();
        if(countdownTimer != null) countdownTimer.cancel();
    }
}
