/*
 * Builds a vertical change-password screen in code and submits it to the server. The constructor
 * lays out a top bar whose back button finishes the activity, then a scrollable container holding
 * old, new and confirm password fields, a submit button and a show-password checkbox. Tapping
 * submit runs onClick, which checks the fields locally and, if they pass, shows the progress
 * dialog and posts the passwords asynchronously. The response handler then either replaces the
 * container's contents through showSuccess or shows the server's message. One progress dialog is
 * created and reused: showOverlay shows it, and hideLoading or dismissDialogs take it down.
 */
package tw.drateria.adwall.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.Header;

import tw.drateria.adwall.comm.RequestParamsBuilder;
import tw.drateria.adwall.comm.UrlStore;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import tw.drateria.adwall.image.StringResources;
import tw.drateria.adwall.util.DialogUtil;
import tw.drateria.adwall.util.HttpClient;
import tw.drateria.adwall.util.JsonResponse;
import tw.drateria.adwall.util.Logger;
import tw.drateria.adwall.util.StringUtil;

/**
 * Acts as its own click listener, but only the submit button is registered with it, so onClick
 * never checks which view was tapped.
 */
public class ChangePasswordView extends BaseWidget implements View.OnClickListener {

    private Topbar topbar;
    /**
     * Created on the first showOverlay call and reused by later submits; it stays null until then,
     * which is why dismissDialogs and hideLoading check it first.
     */
    private ProgressDialog progressDialog;
    /**
     * The most recent toast, kept so showToast can cancel it before showing the next message.
     */
    private Toast toast;
    private ClearableEditText oldPassword;
    private ClearableEditText newPassword;
    private ClearableEditText confirmPassword;
    private CheckBox showPasswordBox;
    private GrayButton submitButton;
    private LinearLayout container;
    /**
     * Kept as a field so the show-password listener can hide and show this label together with the
     * confirm field.
     */
    private TextView confirmLabel;

    public ChangePasswordView(Activity activity, Bundle options) {
        super(activity, options);
        setBackgroundColor(Color.WHITE);
        setOrientation(LinearLayout.VERTICAL);

        // Shared by all three password fields: full width, natural height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        topbar = new Topbar(getContext());
        topbar.setTitle(StringResources.getString(83));
        topbar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        addView(topbar);

        container = new LinearLayout(getContext());
        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        container.setOrientation(LinearLayout.VERTICAL);
        // These padding values, like the other plain numbers passed to margins and padding in this
        // view, are raw pixels and are not scaled for density.
        container.setPadding(20, 15, 20, 15);

        // the inner edit texts get ids from the field's hash so focus can be matched later
        container.addView(createLabel(StringResources.getString(84)));
        oldPassword = new ClearableEditText(getContext());
        oldPassword.getEditText().setId(oldPassword.hashCode());
        oldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        container.addView(oldPassword, params);

        container.addView(createLabel(StringResources.getString(85)));
        newPassword = new ClearableEditText(getContext());
        newPassword.getEditText().setId(newPassword.hashCode());
        newPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        container.addView(newPassword, params);

        confirmLabel = createLabel(StringResources.getString(86));
        container.addView(confirmLabel);
        // Unlike the other two fields, this one's inner edit text gets no hash id, so the focus
        // check in the checkbox listener never matches it; the field is hidden while the box is
        // checked.
        confirmPassword = new ClearableEditText(getContext());
        confirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        container.addView(confirmPassword, params);

        LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        submitButton = new GrayButton(getContext());
        submitButton.setText(StringResources.getString(67));
        submitButton.setPadding(0, 20, 0, 20);
        buttonParam.setMargins(0, 30, 0, 0);
        container.addView(submitButton, buttonParam);
        // Submit is handled by this view's own onClick.
        submitButton.setOnClickListener(this);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 20, 0, 0);
        showPasswordBox = DialogUtil.createCheckBox(getActivity(), StringResources.getString(106));
        container.addView(showPasswordBox, layoutParams);

        showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                    // Checking the box shows both remaining fields as plain text and removes the
                    // confirm label and field from the layout; onClick then skips its two confirm
                    // checks. Unchecking restores the hidden password type and the confirm field.
                    if (checked) {
                        confirmLabel.setVisibility(View.GONE);
                        confirmPassword.setVisibility(View.GONE);
                        oldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        newPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    } else {
                        confirmLabel.setVisibility(View.VISIBLE);
                        confirmPassword.setVisibility(View.VISIBLE);
                        oldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        newPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }

                    // keep the cursor at the end of the focused field after the input type changes
                    View focus = container.findFocus();
                    if (focus != null) {
                        if (focus.getId() == oldPassword.hashCode()) {
                            oldPassword.setSelection(oldPassword.getText().length());
                        } else if (focus.getId() == newPassword.hashCode()) {
                            newPassword.setSelection(newPassword.getText().length());
                        }
                    }
                }
        });

        // Only the container scrolls. The top bar added earlier stays fixed above it, and the
        // scroll view takes the rest of the height.
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Returns a grey 14sp caption with a 20px top margin that separates it from the field above.
     */
    private TextView createLabel(String text) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 20, 0, 0);
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextSize(14);
        textView.setTextColor(Color.parseColor("#ff666666"));
        textView.setLayoutParams(layoutParams);
        return textView;
    }


    /**
     * Cancels any toast still on screen before creating a new one, so quick successive messages
     * replace each other instead of queueing.
     */
    private void showToast(String msg){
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
     * Clears the whole form from the container, so the fields and submit button are gone and
     * onClick can no longer be reached; the top bar stays. Only a green message and a close button
     * that finishes the activity remain.
     */
    private void showSuccess() {
        container.removeAllViews();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 25, 0, 25);

        TextView textView = new TextView(getContext());
        textView.setText(StringResources.getString(110));
        textView.setLayoutParams(params);
        textView.setTextSize(16);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.parseColor("#1A9505"));
        container.addView(textView);

        LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        GrayButton closeButton = new GrayButton(getContext());
        closeButton.setText(StringResources.getString(27));
        closeButton.setPadding(0, 20, 0, 20);
        buttonParam.setMargins(0, 20, 0, 0);
        container.addView(closeButton, buttonParam);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    @Override
    public void dismissDialogs() {
        // Dismissed rather than hidden, so its window does not outlive the activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showOverlay() {
        // Built only once. setCanceledOnTouchOutside(false) keeps a tap outside the dialog from
        // closing it while the request runs.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(StringResources.getString(82));
        }
        progressDialog.show();
    }

    /**
     * Hides rather than dismisses, so the next showOverlay call can show the same dialog again.
     */
    public void hideLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.hide();
        }
    }


    @Override
    public void onClick(View v) {
        // The confirm text is always read, but it is used only by the checks that run while the
        // show-password box is unchecked.
        String old = oldPassword.getText().toString();
        String newStr = newPassword.getText().toString();
        String confirm = confirmPassword.getText().toString();

        // Checks run in order and stop at the first failure, with one toast. Example: new password
        // "abc12" fails the length rule (5 < 6) before any confirm check. With the box unchecked,
        // new "abcdef" and confirm "abcdeg" pass the length rule and fail the equality check.
        if(StringUtil.isEmpty(old)){
            showToast(StringResources.getString(87));
        }else if(StringUtil.isEmpty(newStr)){
            showToast(StringResources.getString(88));
        }else if(newStr.length() < 6){
            showToast(StringResources.getString(98));
        }else if(!showPasswordBox.isChecked() && StringUtil.isEmpty(confirm)){
            showToast(StringResources.getString(89));
        }else if(!showPasswordBox.isChecked() && !StringUtil.isEqual(newStr, confirm)){
            showToast(StringResources.getString(99));
        }else{

            showOverlay();
            RequestParamsBuilder builder = new RequestParamsBuilder();
            builder.put("password", old);
            builder.put("newPassword", newStr);
            // cfmPassword is sent the new password itself, not the confirm text, so it matches
            // even while the confirm field is hidden and empty.
            builder.put("cfmPassword", newStr);
            
            AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

                @Override
                @SuppressWarnings("deprecation")
                public void onFailure(int statusCode, Header[] headers,
                        byte[] responseBody, Throwable error) {
                    // The toast and hideLoading run only while the activity is not finishing.
                    if(!getActivity().isFinishing()){
                        showToast(StringResources.getString(20));
                        hideLoading();
                    }
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    JsonResponse jsonResponse = new JsonResponse(content);
                    if(!getActivity().isFinishing()){
                        Logger.debug(content);
                        // 1111 is the code this handler treats as success. Any other code shows
                        // the response's message field if it is non-empty; otherwise the only
                        // visible effect is the dialog closing.
                        if(jsonResponse.getCode() == 1111){
                            showSuccess();
                        }else{
                            if(!StringUtil.isEmpty(jsonResponse.getString("message"))){
                                showToast(jsonResponse.getString("message"));
                            }
                        }
                        // Runs after either branch, so the dialog closes whether the change was
                        // accepted or refused.
                        hideLoading();
                    }
                }
            };

            AsyncHttpClient client = HttpClient.getClient();
            String url = UrlStore.getInstance().getUrl(1006);
            // The post returns at once, and the handler methods above run later with the result.
            client.post(url, builder.build(), handler);

            // The keyboard is closed after the request is sent. Each link is checked because the
            // activity may have no focused view or no window token, and in that case the keyboard
            // is left as it is.
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(inputManager != null && inputManager.isActive()
                    && getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {
                inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
}
