/*
 * Runs a two-step phone registration form as a BaseWidget. The first step collects a password and
 * a country-plus-phone number, checks them locally and posts them to one UrlStore address. A
 * server code of 1111 swaps the form for a verification-code field and rewires the next button to
 * the second listener. The second step posts the same fields plus the code to another address, and
 * a 1111 answer replaces the content with a success message and a close button. The step field
 * drives back-press handling, the submitting flag blocks a second request while one is pending,
 * and a ProgressDialog takes the place of the base overlay.
 */
package tw.drateria.adwall.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import tw.drateria.adwall.util.HttpClient;
import tw.drateria.adwall.util.DensityUtil;
import tw.drateria.adwall.util.JsonResponse;
import tw.drateria.adwall.util.StringUtil;

public class RegisterPanel extends BaseWidget {
    private Topbar topbar;
    private Spinner countrySpinner;
    private ClearableEditText phoneField;
    private ClearableEditText passwordField;
    private ClearableEditText verifyField;

    private LinearLayout contentLayout;
    private LinearLayout formLayout;
    private LinearLayout verifyLayout;

    private GrayButton nextButton;
    private Toast toast;
    /**
     * Parallel lists filled in the map's iteration order, so index i in countryNames matches index
     * i in countryCodes. This pairing is what turns a spinner position back into a country code.
     */
    private List<String> countryCodes = new ArrayList<String>();
    private List<String> countryNames = new ArrayList<String>();

    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;

    /**
     * Set before a request is sent and cleared in its callbacks. While it is true, taps on the
     * next button are ignored.
     */
    private boolean submitting = false;

    /**
     * 0 while the form is being filled, 1 once the server has accepted it and the code field is
     * shown, 2 after verification has succeeded.
     */
    private int step = 0;

    private OnClickListener registerClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!submitting) {
                String password = passwordField.getText().toString();
                String phone = phoneField.getText().toString();
                // The spinner position indexes countryCodes directly because the adapter is built
                // on the parallel countryNames list.
                String country = countryCodes.get(countrySpinner.getSelectedItemPosition());

                // The checks run in this order and only the first failure is shown: empty
                // password, password under 6 characters, empty phone, then phone under 5
                // characters. For example, a valid password with a 4-digit phone reports only the
                // short-phone message.
                if (StringUtil.isEmpty(password)) {
                    showToast(StringResources.getString(87));
                } else if (password.length() < 6) {
                    showToast(StringResources.getString(98));
                } else if (StringUtil.isEmpty(phone)) {
                    showToast(StringResources.getString(95));
                } else if (phone.length() < 5) {
                    showToast(StringResources.getString(96));
                } else {
                    // Set before the request goes out so that repeated taps during the call are
                    // dropped.
                    submitting = true;

                    // Resolves to this class's override, which shows the progress dialog rather
                    // than the base overlay.
                    showOverlay();

                    RequestParamsBuilder requestParams = new RequestParamsBuilder();
                    requestParams.put("country", country);
                    requestParams.put("phone", phone);
                    requestParams.put("password", password);
                    // The fixed type value is sent with each first-step request.
                    requestParams.put("type", "anew");

                    AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            // All of this is skipped once the activity is finishing, so no toast
                            // or dialog call reaches a closing window.
                            if (!getActivity().isFinishing()) {
                                submitting = false;
                                showToast(StringResources.getString(20));
                                hideProgress();
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, String content) {
                            submitting = false;
                            JsonResponse response = new JsonResponse(content);
                            // Code 1111 counts as acceptance. Step becomes 1, the form is hidden,
                            // the code field is shown and the next button is rewired to
                            // verifyClickListener, so the same button now submits the code.
                            if (response.getCode() == 1111) {
                                if (getActivity().isFinishing()) {
                                    return;
                                } else {
                                    step = 1;
                                    verifyLayout.setVisibility(View.VISIBLE);
                                    formLayout.setVisibility(View.GONE);
                                    nextButton.setOnClickListener(verifyClickListener);
                                    hideProgress();
                                }
                            } else {
                                // Any other code toasts the server's message, if there is one, and
                                // leaves the form as it is for another try.
                                if (!StringUtil.isEmpty(response.getString("message"))) {
                                    showToast(response.getString("message"));
                                }
                            }
                            hideProgress();
                        }
                    };
                    // The request runs asynchronously, so the keyboard handling below runs before
                    // either callback.
                    HttpClient.getClient().post(UrlStore.getInstance().getUrl(1002), requestParams.build(), handler);

                    // Hides the soft keyboard from the focused view, with null checks on the
                    // manager, the focused view and its window token.
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        if (inputManager.isActive() && getActivity().getCurrentFocus() != null) {
                            if (getActivity().getCurrentFocus().getWindowToken() != null) {
                                inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                                        InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * The second step sends country, phone and password again, together with the entered code.
     * Unlike the first step it does no local checks before posting.
     */
    private OnClickListener verifyClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!submitting) {
                String password = passwordField.getText().toString();
                String phone = phoneField.getText().toString();
                String verify = verifyField.getText().toString();
                String country = countryCodes.get(countrySpinner.getSelectedItemPosition());

                submitting = true;

                showOverlay();

                RequestParamsBuilder requestParams = new RequestParamsBuilder();
                requestParams.put("country", country);
                requestParams.put("phone", phone);
                requestParams.put("password", password);
                requestParams.put("verify", verify);

                AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        if (!getActivity().isFinishing()) {
                            submitting = false;
                            showToast(StringResources.getString(20));
                            hideProgress();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, String content) {
                        if (!getActivity().isFinishing()) {
                            submitting = false;
                            JsonResponse response = new JsonResponse(content);
                            // On 1111 the step becomes 2 and showSuccessView replaces the form,
                            // the code field and the next button.
                            if (response.getCode() == 1111) {
                                step = 2;
                                showSuccessView();
                                hideProgress();
                            } else {
                                if (!StringUtil.isEmpty(response.getString("message"))) {
                                    showToast(response.getString("message"));
                                }
                            }
                            hideProgress();
                        }
                    }
                };
                // The verify request goes to a different UrlStore entry than registration.
                HttpClient.getClient().post(UrlStore.getInstance().getUrl(1007), requestParams.build(), handler);

                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    if (inputManager.isActive() && getActivity().getCurrentFocus() != null) {
                        inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        }
    };


    /**
     * Builds the whole view tree up front: topbar, form, hidden verify section and next button,
     * all inside a ScrollView. The country lists are filled first because the spinner adapter is
     * created from countryNames.
     */
    public RegisterPanel(Activity activity, Bundle args) {
        super(activity, args);

        for (Map.Entry<String, String> entry: OfferwallConfig.getInstance().getLoginCountries().entrySet()) {
            countryCodes.add(entry.getKey());
            countryNames.add(entry.getValue());
        }

        setBackgroundColor(Color.WHITE);
        setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams fillParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // Action bar
        topbar = new Topbar(getContext());
        topbar.setTitle(StringResources.getString(108));
        topbar.setBackListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the topbar's back arrow through the activity's own back handling instead
                // of finishing the activity directly.
                getActivity().onBackPressed();
            }
        });
        addView(topbar);

        int margin = DensityUtil.dpToPx(getActivity(), 10.0F);
        int spinnerPadding = DensityUtil.dpToPx(getActivity(), 6.0F);

        contentLayout = new LinearLayout(getContext());
        contentLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // These paddings are raw pixels, while margin and spinnerPadding above are converted from
        // dp.
        contentLayout.setPadding(20, 15, 20, 15);

        // Build form
        formLayout = new LinearLayout(getContext());
        formLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        formLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(formLayout);

        // Password label
        formLayout.addView(createLabel(StringResources.getString(84)));
        // Password
        passwordField = new ClearableEditText(getContext());
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        formLayout.addView(passwordField, fillParams);

        // Phone label
        formLayout.addView(createLabel(StringResources.getString(90)));

        // Country and phone input
        LinearLayout phoneLayout = new LinearLayout(getActivity());
        phoneLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        phoneLayout.setGravity(Gravity.CENTER);
        phoneLayout.setOrientation(LinearLayout.HORIZONTAL);
        formLayout.addView(phoneLayout);

        // Country selection spinner
        NinePatchDrawable spinnerNormal = ImageAssets.loadNinePatchDrawable(getActivity(), "ol_sdk_dropdown_normal.9.png");
        NinePatchDrawable spinnerPressed = ImageAssets.loadNinePatchDrawable(getActivity(), "ol_sdk_dropdown_pressed.9.png");

        StateListDrawable spinnerBackground = new StateListDrawable();
        // The pressed state is added first so that it takes priority over the catch-all empty
        // state set that follows.
        spinnerBackground.addState(new int[] {
            android.R.attr.state_pressed
        }, spinnerPressed);
        spinnerBackground.addState(new int[0], spinnerNormal);

        LayoutParams spinnerLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The spinner is added with these params, which carry the right margin. They replace the
        // params set on the spinner a few lines below.
        spinnerLayoutParams.setMargins(0, 0, margin, 0);

        countrySpinner = new Spinner(getActivity());
        countrySpinner.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, countryNames);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(spinnerAdapter);

        countrySpinner.setBackgroundDrawable(spinnerBackground);
        countrySpinner.setPadding(spinnerPadding, spinnerPadding, spinnerPadding, spinnerPadding);

        phoneLayout.addView(countrySpinner, spinnerLayoutParams);

        // Phone number input
        phoneField = new ClearableEditText(getActivity());
        // Weight 1 lets the phone field take the width that the spinner leaves.
        phoneField.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
        phoneField.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneField.setHint(StringResources.getString(63));
        phoneLayout.addView(phoneField);

        verifyLayout = new LinearLayout(getContext());
        verifyLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        verifyLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(verifyLayout);

        TextView verifyLabel = new TextView(getContext());
        verifyLabel.setText(StringResources.getString(101));
        verifyLabel.setTextSize(16.0f);
        verifyLabel.setTextColor(Color.parseColor("#555555"));
        verifyLayout.addView(verifyLabel);

        LinearLayout.LayoutParams verifyInputParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        verifyInputParams.setMargins(0, 15, 0, 20);
        verifyField = new ClearableEditText(getActivity());
        verifyField.setLayoutParams(verifyInputParams);
        verifyField.setInputType(InputType.TYPE_CLASS_TEXT);
        verifyField.setHint(StringResources.getString(66));
        verifyLayout.addView(verifyField);
        // Starts hidden. A successful first step makes it visible and hides formLayout.
        verifyLayout.setVisibility(View.GONE);

        LayoutParams submitParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        nextButton = new GrayButton(getContext());
        nextButton.setText(StringResources.getString(67));
        nextButton.setPadding(0, 20, 0, 20);
        submitParams.setMargins(0, 20, 0, 0);
        contentLayout.addView(nextButton, submitParams);
        // The button starts on the registration listener and is switched to verifyClickListener
        // after the first step succeeds.
        nextButton.setOnClickListener(registerClickListener);

        ScrollView scrollView = new ScrollView(getContext());
        scrollView.addView(contentLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private TextView createLabel(String text) {
        LayoutParams labelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(0, 20, 0, 0);

        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextSize(14.0f);
        label.setTextColor(Color.parseColor("#ff666666"));
        label.setLayoutParams(labelParams);

        return label;
    }

    /**
     * Does nothing once the activity is finishing. Otherwise any alert already showing is
     * dismissed before the new one is created, so only one alert is on screen.
     */
    private void showAlert(String message, DialogInterface.OnClickListener listener) {
        if (!getActivity().isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(StringResources.getString(22))
                .setMessage(message)
                .setNegativeButton(StringResources.getString(28), listener);
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Cancels the previous toast first, so quick successive messages replace each other instead of
     * queuing.
     */
    private void showToast(String message) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Clearing contentLayout removes the form, the code field and the next button. The new close
     * button finishes the activity.
     */
    private void showSuccessView() {
        contentLayout.removeAllViews();

        LinearLayout.LayoutParams statusParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        statusParams.setMargins(0, 25, 0, 25);
        TextView statusLabel = new TextView(getContext());
        statusLabel.setText(StringResources.getString(111));
        statusLabel.setLayoutParams(statusParams);
        statusLabel.setTextSize(16.0f);
        statusLabel.setGravity(Gravity.CENTER);
        statusLabel.setTextColor(Color.parseColor("#1A9505"));
        contentLayout.addView(statusLabel);

        LayoutParams closeButtonParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        GrayButton closeButton = new GrayButton(getContext());
        closeButton.setText(StringResources.getString(27));
        closeButton.setPadding(0, 20, 0, 20);
        closeButtonParams.setMargins(0, 20, 0, 0);
        contentLayout.addView(closeButton, closeButtonParams);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    @Override
    public void dismissDialogs() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * At step 1 the back press is held by returning false, and an alert asks first; its button
     * finishes the activity. At steps 0 and 2 it returns true, as the base does.
     */
    @Override
    public boolean handleBackPressed() {
        if (step == 1) {
            showAlert(StringResources.getString(109), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });
            return false;
        }

        return true;
    }

    /**
     * Replaces the base overlay with a ProgressDialog that is created once and then reused. A
     * touch outside it does not cancel it.
     */
    @Override
    public void showOverlay() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(StringResources.getString(82));
        }
        progressDialog.show();
    }

    /**
     * hide() keeps the dialog for reuse by showOverlay; dismissDialogs is where it is actually
     * dismissed.
     */
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.hide();
        }
    }

}
