/*
 * Login page of the offer wall: the user picks a country, types a phone number and a password, and
 * the form posts them to the URL stored under key 1004. onCreate fills the two country lists,
 * onCreateView builds the form inside a scroll view, and the login button routes to onClick, which
 * validates the input, shows a progress dialog and sends the request. A success code stores the
 * token and user id in UserSession and finishes the host activity; any other reply shows a toast.
 * refreshIfStale and onPageHidden pass the typed number to and from the host activity when the
 * page is shown or hidden.
 */
package tw.drateria.adwall.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

import tw.drateria.adwall.activity.OLCommActivity;
import tw.drateria.adwall.activity.OLLoginActivity;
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
import tw.drateria.adwall.util.StringUtil;

public class LoginFragment extends Fragment implements View.OnClickListener, Refreshable {
    private ClearableEditText passwordInput;
    private ClearableEditText phoneInput;
    private Spinner countrySpinner;
    private ScrollView scrollView;
    private LinearLayout formLayout;
    private GrayButton loginButton;
    private ProgressDialog progressDialog;
    private Toast toast;
    /**
     * countryCodes and countryNames are parallel: the spinner shows countryNames, and its selected
     * position is used as an index into countryCodes to get the value that is sent.
     */
    private List<String> countryCodes = new ArrayList<String>();
    private List<String> countryNames = new ArrayList<String>();
    private StatefulPanel statePanel;

    private void showToast(String msg) {
        // A request answered after the fragment was destroyed has no activity left to show it in.
        if (getActivity() == null) {
            return;
        }
        // Cancels the previous toast first, so quick repeated messages replace each other instead
        // of queuing up one after another.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void showProgress() {
        // Created once and reused. setCancelable(false) stops the user from dismissing it while a
        // request is pending, so only the response handlers close it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(StringResources.getString(82));
        }
        progressDialog.show();
    }

    private void hideProgress() {
        // hide keeps the dialog instance so showProgress can show it again. onDestroy is what
        // finally dismisses it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.hide();
        }
    }

    @Override
    public void refreshIfStale() {
        // The host must be OLLoginActivity. Its phone field carries the typed number between
        // pages.
        phoneInput.setText(((OLLoginActivity) getActivity()).phone);
        phoneInput.requestFocus();
        // Puts the cursor after the last character of the restored number, so typing continues at
        // the end.
        phoneInput.setSelection(phoneInput.getText().length());

    }


    @Override
    public void onPageHidden() {
        ((OLLoginActivity) getActivity()).phone = phoneInput.getText().toString();
    }


    /**
     * Checks run in a fixed order and stop at the first failure: empty phone, phone shorter than 5
     * characters, empty password, password shorter than 6. For example, phone "1234" shows message
     * 96, while phone "12345" with password "abc" passes the phone checks and shows message 98.
     */
    public void onClick(View v) {

        String country = countryCodes.get(countrySpinner.getSelectedItemPosition());
        String phone = phoneInput.getText().toString();
        String password = passwordInput.getText().toString();
        if (StringUtil.isEmpty(phone)) {
            showToast(StringResources.getString(95));
        } else {
            if (phone.length() < 5) {
                showToast(StringResources.getString(96));
            } else if (StringUtil.isEmpty(password)) {
                showToast(StringResources.getString(97));
            } else if (password.length() < 6) {
                showToast(StringResources.getString(98));
            } else {
                // The dialog is shown before the request goes out. Both onSuccess and onFailure
                // hide it, so it closes whatever the outcome.
                showProgress();
                RequestParamsBuilder paramsBuilder = new RequestParamsBuilder();
                paramsBuilder.put("country", country);
                paramsBuilder.put("phone", phone);
                paramsBuilder.put("password", password);
                AsyncHttpClient httpClient = HttpClient.getClient();
                AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        JsonResponse jsonResponse = new JsonResponse(response);
                        // 1111 is the server's success code
                        if (jsonResponse.getCode() == 1111) {
                            // Token and user id are set and saved before the activity finishes,
                            // and kept even when the fragment is already gone (rotated or closed).
                            UserSession.getInstance().setToken(jsonResponse.getString("token"));
                            UserSession.getInstance().setUid(jsonResponse.getString("userId"));
                            UserSession.getInstance().save();
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        } else {
                            // A failure code with an empty message shows nothing. The progress
                            // dialog is still hidden below.
                            if (!StringUtil.isEmpty(jsonResponse.getString("message"))) {
                                showToast(jsonResponse.getString("message"));
                            }
                        }
                        // Runs on every reply, including after finish() on success, so the dialog
                        // never stays up over a finishing activity.
                        hideProgress();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // Network or HTTP failure: the generic message 20, whatever the status
                        // code or body.
                        showToast(StringResources.getString(20));
                        hideProgress();
                    }
                };

                // The request is asynchronous. The keyboard is hidden right after sending, not
                // when the reply arrives.
                httpClient.post(UrlStore.getInstance().getUrl(1004), paramsBuilder.build(), responseHandler);
                InputMethodManager manager = ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
                // hideSoftInputFromWindow needs the window token of the focused view, so it is
                // skipped when no view has focus or the view is not attached.
                if (manager != null && manager.isActive()) {
                    if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {
                        manager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        }
    }

    /**
     * Fills the country lists before onCreateView, which hands countryNames to the spinner
     * adapter.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Country codes and their display names, in the same order
        for (Map.Entry<String, String> entry : OfferwallConfig.getInstance().getLoginCountries().entrySet()) {
            countryCodes.add(entry.getKey());
            countryNames.add(entry.getValue());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // View tree: scrollView holds formLayout, which holds statePanel. Its content panel holds
        // contentLayout, which holds the phone row, the password field, the button and the link.
        formLayout = new LinearLayout(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        formLayout.setLayoutParams(params);
        formLayout.setBackgroundColor(Color.parseColor("#e9ebe6"));
        formLayout.setOrientation(LinearLayout.VERTICAL);
        // The form sits inside the statePanel's content panel. hideAll runs only after the content
        // is added.
        statePanel = new StatefulPanel(getActivity());
        formLayout.addView(statePanel, params);
        statePanel.getContentPanel().setPadding(20, 20, 20, 20);
        statePanel.getContentPanel().setBackgroundColor(Color.WHITE);
        // Spacing in dp converted to pixels: gap (10dp) for margins and side padding, padding
        // (6dp) for inside the spinner.
        int gap = DensityUtil.dpToPx(getActivity(), 10);
        int padding = DensityUtil.dpToPx(getActivity(), 6);

        LinearLayout contentLayout = new LinearLayout(getActivity());
        contentLayout.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(gap, 0, gap, 0);
        contentLayout.setGravity(Gravity.CENTER_VERTICAL);
        // One params instance is shared by phoneRow, passwordInput and loginButton. Changing it
        // later changes the margins of all three.
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(0, gap, 0, gap);

        LinearLayout phoneRow = new LinearLayout(getActivity());
        phoneRow.setLayoutParams(rowParams);
        phoneRow.setGravity(Gravity.CENTER);
        phoneRow.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.addView(phoneRow);

        NinePatchDrawable dropdownNormal = ImageAssets.loadNinePatchDrawable(getActivity(), "ol_sdk_dropdown_normal.9.png");
        NinePatchDrawable dropdownPressed = ImageAssets.loadNinePatchDrawable(getActivity(), "ol_sdk_dropdown_pressed.9.png");
        // State lists return the first entry that matches. The pressed entry must come first,
        // because the empty state set matches every state and would hide it.
        StateListDrawable dropdownDrawable = new StateListDrawable();
        dropdownDrawable.addState(new int[]{android.R.attr.state_pressed}, dropdownPressed);
        dropdownDrawable.addState(new int[]{}, dropdownNormal);

        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        spinnerParams.setMargins(0, 0, gap, 0);
        countrySpinner = new Spinner(getActivity());
        countrySpinner.setLayoutParams(spinnerParams);


        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, countryNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setBackgroundDrawable(dropdownDrawable);
        countrySpinner.setAdapter(adapter);
        countrySpinner.setPadding(padding, padding, padding, padding);
        phoneRow.addView(countrySpinner);

        phoneInput = new ClearableEditText(getActivity());
        // Weight 1 lets the phone field take all the width the spinner leaves in the row.
        phoneInput.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneInput.setHint(StringResources.getString(63));
        phoneRow.addView(phoneInput);

        passwordInput = new ClearableEditText(getActivity());
        passwordInput.setLayoutParams(rowParams);
        // The password variation masks the typed characters.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setHint(StringResources.getString(64));
        contentLayout.addView(passwordInput);

        loginButton = new GrayButton(getActivity());
        loginButton.setLayoutParams(rowParams);
        loginButton.setText(StringResources.getString(57));
        contentLayout.addView(loginButton);

        LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linkParams.setMargins(0, 20, 0, 0);
        TextView forgotPasswordLabel = new TextView(getActivity());
        forgotPasswordLabel.setText(StringResources.getString(94));
        forgotPasswordLabel.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        forgotPasswordLabel.setTextSize(16);
        forgotPasswordLabel.setLayoutParams(linkParams);
        forgotPasswordLabel.setTextColor(Color.RED);
        contentLayout.addView(forgotPasswordLabel);
        // Opens OLCommActivity with widget "getBackPassword". The typed phone and the selected
        // country code go along as "phone" and "country" extras.
        forgotPasswordLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), OLCommActivity.class);
                intent.putExtra("widget", "getBackPassword");
                intent.putExtra("phone", phoneInput.getText().toString());
                intent.putExtra("country", countryCodes.get(countrySpinner.getSelectedItemPosition()));
                startActivity(intent);
            }
        });
        statePanel.addContent(contentLayout);
        statePanel.hideAll();


        // The login button uses this fragment's onClick, which validates the form and sends the
        // request.
        loginButton.setOnClickListener(this);

        scrollView = new ScrollView(getActivity());
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        scrollView.setBackgroundColor(Color.WHITE);
        scrollView.addView(formLayout);
        // Gives the scroll view an id, which Android needs to save and restore its state. It is the
        // same on every view this fragment makes, so a new view gets the saved state back.
        scrollView.setId(1001);

        return scrollView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses rather than hides, so the dialog's window goes away with the fragment.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
