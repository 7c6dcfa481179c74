/*
 * Screen for requesting a password text message. The user picks a country and phone number, and
 * the form posts them to the URL stored under key 1005. The constructor builds the title bar, the
 * form and the scroll view, and prefills the form from the intent's "phone" and "country" extras.
 * onClick checks the phone, shows the progress dialog and sends the request. Its handlers hide the
 * dialog, then show a result dialog or a toast. dismissDialogs closes whichever of the two dialogs
 * exist.
 */
package tw.drateria.adwall.widget;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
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

import tw.drateria.adwall.comm.OfferwallConfig;
import tw.drateria.adwall.comm.RequestParamsBuilder;
import tw.drateria.adwall.comm.UrlStore;
import com.loopj.android.http.AsyncHttpResponseHandler;
import tw.drateria.adwall.image.ImageAssets;
import tw.drateria.adwall.image.StringResources;
import tw.drateria.adwall.util.DensityUtil;
import tw.drateria.adwall.util.DialogUtil;
import tw.drateria.adwall.util.HttpClient;
import tw.drateria.adwall.util.JsonResponse;
import tw.drateria.adwall.util.StringUtil;

public class PhoneCodeView extends BaseWidget implements View.OnClickListener {
    private GrayButton sendButton;
    private ClearableEditText phoneInput;
    private Topbar titleBar;
    private Spinner countrySpinner;
    private ProgressDialog progressDialog;
    private Toast toast;
    /**
     * Result dialog. The current instance is passed to DialogUtil.showDialog and replaced by what
     * it returns.
     */
    private Dialog dialog;
    /**
     * Parallel lists: a spinner position indexes both, with names shown and codes sent.
     */
    private List<String> countryCodes = new ArrayList<String>();
    private List<String> countryNames = new ArrayList<String>();

    public PhoneCodeView(Activity activity, Bundle extras) {
        super(activity, extras);

        setBackgroundColor(Color.WHITE);
        setOrientation(VERTICAL);

        titleBar = new Topbar(getContext());
        titleBar.setTitle(StringResources.getString(92));
        // The back arrow in the title bar finishes the host activity.
        titleBar.setBackListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        addView(titleBar);


        int gap = DensityUtil.dpToPx(getActivity(), 10);
        int padding = DensityUtil.dpToPx(getActivity(), 6);

        LinearLayout formLayout = new LinearLayout(getContext());
        formLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        formLayout.setOrientation(LinearLayout.VERTICAL);
        // These padding values are raw pixels, unlike gap and padding, which are converted from
        // dp.
        formLayout.setPadding(20, 15, 20, 15);

        // Shared by tipLabel and sendButton, so both get the same vertical gap margins.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, gap, 0, gap);


        TextView tipLabel = new TextView(getContext());
        tipLabel.setText(StringResources.getString(93));
        tipLabel.setTextSize(16);
        tipLabel.setLayoutParams(params);
        tipLabel.setTextColor(Color.parseColor("#555555"));
        formLayout.addView(tipLabel);

        LinearLayout phoneRow = new LinearLayout(getActivity());
        phoneRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        phoneRow.setGravity(Gravity.CENTER);
        phoneRow.setOrientation(LinearLayout.HORIZONTAL);
        formLayout.addView(phoneRow);

        // Country codes and their display names, in the same order
        for (Map.Entry<String, String> entry : OfferwallConfig.getInstance().getLoginCountries().entrySet()) {
            countryCodes.add(entry.getKey());
            countryNames.add(entry.getValue());
        }

        NinePatchDrawable dropdownNormal = ImageAssets.loadNinePatchDrawable(getActivity(), "ol_sdk_dropdown_normal.9.png");
        NinePatchDrawable dropdownPressed = ImageAssets.loadNinePatchDrawable(getActivity(), "ol_sdk_dropdown_pressed.9.png");
        StateListDrawable dropdownDrawable = new StateListDrawable();
        // Pressed must come before the empty state set, which matches every state and would
        // otherwise always win.
        dropdownDrawable.addState(new int[]{android.R.attr.state_pressed}, dropdownPressed);
        dropdownDrawable.addState(new int[]{}, dropdownNormal);

        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        spinnerParams.setMargins(0, 0, gap, 0);
        countrySpinner = new Spinner(getActivity());
        countrySpinner.setLayoutParams(spinnerParams);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, countryNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);
        countrySpinner.setBackgroundDrawable(dropdownDrawable);
        countrySpinner.setPadding(padding, padding, padding, padding);
        phoneRow.addView(countrySpinner);

        phoneInput = new ClearableEditText(getActivity());
        // Weight 1 lets the phone field take the width left beside the spinner.
        phoneInput.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneInput.setHint(StringResources.getString(63));
        phoneRow.addView(phoneInput);


        sendButton = new GrayButton(getContext());
        sendButton.setText(StringResources.getString(67));
        // Vertical padding of 20 pixels inside the button. Its margins come from params when it is
        // added.
        sendButton.setPadding(0, 20, 0, 20);
        formLayout.addView(sendButton, params);
        sendButton.setOnClickListener(this);

        // Prefill from the values passed by the login screen
        if (getActivity().getIntent().hasExtra("phone")) {
            phoneInput.setText(getActivity().getIntent().getStringExtra("phone"));
            phoneInput.requestFocus();
            // Focuses the prefilled field with the cursor after its last character.
            phoneInput.setSelection(phoneInput.getText().length());
        }
        if (getActivity().getIntent().hasExtra("country")) {
            String country = getActivity().getIntent().getStringExtra("country");
            // The extra only preselects a country when its code is in the configured list.
            // Otherwise the spinner keeps its first entry.
            if (countryCodes.contains(country)) {
                int index = countryCodes.indexOf(country);
                if (index > -1)
                    countrySpinner.setSelection(index);
            }
        }

        // The form sits in a scroll view filling the space under the title bar, so it can scroll
        // when taller than that space.
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.addView(formLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));


    }

    private void showToast(String msg) {
        // Replaces any showing toast instead of queuing another one.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void dismissDialogs() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void showOverlay() {
        // Created once and reused. setCanceledOnTouchOutside(false) only blocks touches outside
        // the dialog, so the back key can still cancel it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(StringResources.getString(82));
        }
        progressDialog.show();
    }

    public void hideProgress() {
        // Dismisses the dialog. showOverlay shows the same instance again on the next send.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        String phone = phoneInput.getText().toString();
        String country = countryCodes.get(countrySpinner.getSelectedItemPosition());
        // Only emptiness is checked here, with no length rule, before the request is sent.
        if (StringUtil.isEmpty(phone)) {
            showToast("請填寫手機號碼");
        } else {
            showOverlay();
            RequestParamsBuilder paramsBuilder = new RequestParamsBuilder();
            paramsBuilder.put("country", country);
            paramsBuilder.put("phone", phone);
            AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String response) {
                    JsonResponse jsonResponse = new JsonResponse(response);
                    // The dialog closes before the code is checked, so it closes on every reply.
                    hideProgress();
                    // 1111 is the server's success code
                    if (jsonResponse.getCode() == 1111) {

                        // Clears the number once the server reports success, then shows the fixed
                        // success text in the result dialog.
                        phoneInput.setText("");
                        dialog = DialogUtil.showDialog(activity, dialog, "密碼簡訊發送成功");
                    } else {
                        if (!StringUtil.isEmpty(jsonResponse.getString("message"))) {
                            showToast(jsonResponse.getString("message"));
                        } else {
                            // With no server message, string 30 is formatted with 0 as a fallback.
                            showToast(String.format(StringResources.getString(30), 0));
                        }
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Network or HTTP failure: close the dialog and show the generic message 20.
                    hideProgress();
                    showToast(StringResources.getString(20));
                }
            };

            // Asynchronous post. The keyboard is hidden right after sending, and only if a focused
            // view has a window token.
            HttpClient.getClient().post(UrlStore.getInstance().getUrl(1005), paramsBuilder.build(), responseHandler);
            InputMethodManager manager = ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
            if (manager != null && manager.isActive()) {
                if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {
                    manager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
    }
}
