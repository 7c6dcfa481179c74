/*
 * Builds a feedback form with a topic field, a multi-line content field, a checkbox, a row of
 * picked image thumbnails and a submit button, and sends the form through the command executor.
 * The add button opens the system image picker. Each image that comes back through
 * onActivityResult becomes a thumbnail cell inserted before the add cell, and its Uri is kept in
 * imageUris. On submit the page checks both text fields, sets submitting and shows a progress
 * dialog. It then passes topic, content, the checkbox flag and the Uri list to FeedbackCommand,
 * and submitCallback clears the flag and reports the outcome.
 */
package tw.drateria.adwall.reply;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;

import tw.drateria.adwall.image.ImageAssets;
import tw.drateria.adwall.image.StringResources;
import tw.drateria.adwall.task.CommandExecutor;
import tw.drateria.adwall.task.CommandListener;
import tw.drateria.adwall.task.FeedbackCommand;
import tw.drateria.adwall.task.Params;
import tw.drateria.adwall.task.Result;
import tw.drateria.adwall.util.BitmapUtil;
import tw.drateria.adwall.util.DensityUtil;
import tw.drateria.adwall.util.DialogUtil;
import tw.drateria.adwall.util.StringUtil;
import tw.drateria.adwall.widget.BaseWidget;
import tw.drateria.adwall.widget.ClearableEditText;
import tw.drateria.adwall.widget.FlowLayout;
import tw.drateria.adwall.widget.GrayButton;
import tw.drateria.adwall.widget.MultiLineEditText;
import tw.drateria.adwall.widget.Topbar;

public class FeedbackPage extends BaseWidget implements View.OnClickListener {

    /**
     * Request code passed to startActivityForResult; onActivityResult ignores any result that does
     * not carry it.
     */
    private final int pickRequestCode = 10;
    /**
     * Limit read by updateAddButton. The add cell counts as a child of imageFlow, so the button
     * hides when four thumbnails plus the add cell make five children, since 5 > 4. With three
     * thumbnails there are four children and it stays visible.
     */
    private int maxImages = 4;

    private ClearableEditText topicInput;
    private EditText contentInput;
    private FlowLayout imageFlow;
    private ImageView addButton;
    private LinearLayout addCell;
    private GrayButton submitButton;
    private CheckBox anonymousCheck;
    /**
     * Last toast shown, kept so showToast can cancel it before showing the next one.
     */
    private Toast toast;
    /**
     * Created lazily by showOverlay and reused afterwards; hideProgress only hides it, and only
     * dismissDialogs dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Dialog returned by DialogUtil.showDialog; it is passed back in on the next call and
     * dismissed in dismissDialogs.
     */
    private Dialog dialog;
    /**
     * Blocks a second submit while a request is pending. onClick sets it before the command runs,
     * and both callback branches clear it.
     */
    private boolean submitting = false;
    private Topbar topbar;

    /**
     * Receives the FeedbackCommand outcome. Each branch first checks that the activity is not
     * finishing, so no toast or dialog is raised on a closing screen.
     */
    private CommandListener submitCallback = new CommandListener() {

        @Override
        public void onSuccess(Result result) {
            if (!getActivity().isFinishing()) {
                submitting = false;
                // Code 1111 is handled as accepted: both text fields are cleared and the server
                // message, or a local fallback string, is shown in a dialog. Attached thumbnails,
                // imageUris and the checkbox are left as they are.
                if (result.getCode() == 1111) {
                    hideProgress();
                    contentInput.setText("");
                    topicInput.setText("");
                    dialog = DialogUtil.showDialog(getActivity(), dialog,
                            result.getString(
                                    "message",
                                    StringResources
                                            .getString(136)));
                } else if (!StringUtil.isEmpty(result.getString("message", ""))) {
                    showToast(result.getString("message", ""));
                } else {
                    showToast(StringResources
                            .getString(20));
                }
                // Covers the non-1111 branches. After the accepted branch the dialog is already
                // hidden, and hideProgress does nothing when it is not showing.
                hideProgress();
            }
        }

        @Override
        public void onFailure(Result result) {
            // Command failure: the same liveness check and flag reset, then the generic error
            // toast.
            if (!getActivity().isFinishing()) {
                submitting = false;
                showToast(StringResources
                        .getString(20));
                hideProgress();
            }
        }
    };

    /**
     * Builds the whole view tree at construction time: a top bar, then a scroll view around a
     * vertical container of labelled inputs, the image flow and the submit button.
     */
    public FeedbackPage(Activity activity, Bundle bundle) {
        super(activity, bundle);

        setBackgroundColor(Color.WHITE);
        setOrientation(LinearLayout.VERTICAL);
        // Full-width, wrap-height params shared by the topic field, the content field and the
        // image flow.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        topbar = new Topbar(getContext());
        topbar.setTitle(StringResources.getString(53));
        topbar.setBackListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        addView(topbar);
        // 10 dp converted to pixels; used only as the top margin of the checkbox row.
        int spacing = DensityUtil.dpToPx(getActivity(), 10.f);
        LinearLayout container = new LinearLayout(getContext());
        container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        container.setOrientation(LinearLayout.VERTICAL);
        // These paddings are raw pixels, unlike the dp-converted sizes used for the image cells.
        container.setPadding(20, 15, 20, 15);
        container.addView(newLabel(StringResources
                .getString(76)));
        topicInput = new ClearableEditText(getContext());
        container.addView(topicInput, layoutParams);
        container.addView(newLabel(StringResources
                .getString(77)));
        contentInput = new MultiLineEditText(getContext(), 3);
        container.addView(contentInput, layoutParams);
        LinearLayout checkboxWrapper = newRow(0, spacing, 0, 0);
        container.addView(checkboxWrapper);
        anonymousCheck = DialogUtil.createCheckBox(getActivity(),
                StringResources.getString(118));
        checkboxWrapper.addView(anonymousCheck);
        container.addView(newLabel(StringResources
                .getString(78)));
        imageFlow = new FlowLayout(getContext());
        container.addView(imageFlow, layoutParams);

        // The add button is 50 dp square. onActivityResult uses its measured size as the thumbnail
        // decode target, and the add cell's size for each thumbnail frame.
        addButton = new ImageView(getContext());
        addButton.setBackgroundDrawable(ImageAssets.loadDrawableSafe(
                getContext(), "ol_sdk_img_add_btn_normal.png"));
        addButton.setLayoutParams(new LayoutParams(DensityUtil.dpToPx(getContext(),
                50.f), DensityUtil.dpToPx(getContext(), 50.f)));
        addCell = newImageCell();

        // Left and top padding of 10 dp; each thumbnail wrapper uses the same padding so the cells
        // line up in the flow.
        addCell.setPadding(DensityUtil.dpToPx(getContext(), 10.f),
                DensityUtil.dpToPx(getContext(), 10.f), 0, 0);
        addCell.addView(addButton);
        // The add cell is the first child added, and onActivityResult inserts each thumbnail ahead
        // of it, so it always stays last.
        imageFlow.addView(addCell);

        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the gallery picker over external image content; the chosen image comes
                // back to onActivityResult under pickRequestCode.
                Intent intent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                getActivity().startActivityForResult(intent, pickRequestCode);
            }
        });

        LinearLayout.LayoutParams buttonLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        submitButton = new GrayButton(getContext());
        submitButton.setText(StringResources
                .getString(67));
        submitButton.setPadding(0, 20, 0, 20);
        buttonLayoutParams.setMargins(0, 20, 0, 0);
        container.addView(submitButton, buttonLayoutParams);
        submitButton.setOnClickListener(this);
        // Only the form container scrolls; the top bar stays fixed above it.
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.addView(container, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    /**
     * Horizontal, vertically centred row whose margins are given in pixels in the order left, top,
     * right, bottom.
     */
    private LinearLayout newRow(int l, int t, int r, int b) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(l, t, r, b);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setLayoutParams(layoutParams);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    /**
     * Section label: 14 sp grey text with a 20 px top margin.
     */
    private TextView newLabel(String text) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 20, 0, 0);
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextSize(14);
        label.setTextColor(Color.parseColor("#ff666666"));
        label.setLayoutParams(layoutParams);
        return label;
    }

    /**
     * Cancels the previous toast, so a quick series of messages shows only the latest one instead
     * of queuing them.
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
     * Plain wrap-content wrapper; used only for the add cell.
     */
    private LinearLayout newImageCell() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(layoutParams);
        return layout;
    }

    /**
     * Uris of attached images in the order they were picked, sent as imageList on submit.
     * onActivityResult and AttachmentRemoveListener keep it in step with the thumbnails.
     */
    private ArrayList<Uri> imageUris = new ArrayList<Uri>();

    /**
     * Bound to one thumbnail's delete button; it holds that thumbnail's frame and Uri, so a tap
     * removes both.
     */
    class AttachmentRemoveListener implements View.OnClickListener {
        private View cell;
        private Uri uri;

        public AttachmentRemoveListener(View cell, Uri uri) {
            this.cell = cell;
            this.uri = uri;
        }

        @Override
        public void onClick(View v) {
            imageFlow.removeView(cell);
            // The child count has already dropped, so the add button reappears as soon as the
            // count is back within the limit.
            updateAddButton();
            // remove(Object) drops the first equal Uri. If the same image was picked twice, each
            // tap removes one entry, matching the one cell removed.
            imageUris.remove(uri);
        }

    }

    /**
     * Shows the add button while imageFlow has at most maxImages children, add cell included. The
     * add cell stays in place either way.
     */
    private void updateAddButton() {
        if (imageFlow.getChildCount() > maxImages) {
            addButton.setVisibility(View.GONE);
        } else {
            addButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dismisses the progress dialog and any result dialog. The progressDialog field stays set, so
     * a later showOverlay shows the same instance again.
     */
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == pickRequestCode) {
            Uri selectedImage = data.getData();
            try {
                // Any exception while opening or decoding the stream or building the views lands
                // in the catch below, which shows the generic error toast.
                InputStream in = getActivity().getContentResolver()
                        .openInputStream(selectedImage);
                // The decode target is the add button's measured width and height.
                Bitmap thumbnail = BitmapUtil.decodeSampledBitmap(in, addButton.getWidth(),
                        addButton.getHeight());

                // Frame sized like the add cell. The thumbnail wrapper fills it, and the delete
                // button is layered over its top-left corner.
                FrameLayout layout = new FrameLayout(getContext());
                layout.setLayoutParams(new LayoutParams(addCell.getWidth(),
                        addCell.getHeight()));

                LinearLayout.LayoutParams miniParams = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                ImageView imageView = new ImageView(getContext());
                imageView.setImageBitmap(thumbnail);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(miniParams);

                LinearLayout miniWrapper = new LinearLayout(getContext());
                miniWrapper.setLayoutParams(new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                // Same 10 dp top-left padding as the add cell, leaving room for the 20 dp delete
                // button to overlap the image's corner.
                miniWrapper.setPadding(DensityUtil.dpToPx(getContext(), 10.f),
                        DensityUtil.dpToPx(getContext(), 10.f), 0, 0);
                miniWrapper.addView(imageView);

                layout.addView(miniWrapper);

                ImageView deleteButton = new ImageView(getContext());
                deleteButton.setLayoutParams(new LinearLayout.LayoutParams(
                        DensityUtil.dpToPx(getContext(), 20.f), DensityUtil.dpToPx(
                                getContext(), 20.f)));
                deleteButton.setImageDrawable(ImageAssets.loadDrawableSafe(
                        getContext(), "ol_sdk_item_del_btn_normal.png"));
                deleteButton.setOnClickListener(new AttachmentRemoveListener(
                        layout, selectedImage));
                layout.addView(deleteButton);

                // Inserts just before the last child, the add cell. With the add cell and two
                // thumbnails the index is 3 and the frame goes at 2; with only the add cell the
                // index is 1 and the frame goes at 0.
                int index = imageFlow.getChildCount();
                if (index > 1) {
                    imageFlow.addView(layout, index - 1);
                } else {
                    imageFlow.addView(layout, 0);
                }

                // The Uri is recorded only after the frame is in place, so the list matches the
                // visible thumbnails.
                imageUris.add(selectedImage);

                updateAddButton();
            } catch (Exception e) {
                showToast(StringResources.getString(20));
            }
        }
    }

    /**
     * Creates the progress dialog once, not cancellable by touching outside, and shows it on every
     * call.
     */
    @Override
    public void showOverlay() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(StringResources
                    .getString(82));
        }
        progressDialog.show();
    }

    /**
     * Hides rather than dismisses, keeping the instance for the next showOverlay.
     */
    public void hideProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.hide();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while a submission is pending.
        if (!submitting) {
            String topic = topicInput.getText().toString();
            String content = contentInput.getText().toString();
            // Topic is checked before content, so each tap shows at most one validation toast.
            if (StringUtil.isEmpty(topic)) {
                showToast(StringResources
                        .getString(80));
            } else if (StringUtil.isEmpty(content)) {
                showToast(StringResources
                        .getString(81));
            } else {
                submitting = true;
                showOverlay();
                Params args = new Params();
                args.put("topic", topic);
                args.put("content", content);
                args.put("type", "q");
                // upLog is added only when the box is checked; otherwise the key is not sent at
                // all.
                if (anonymousCheck.isChecked()) {
                    args.put("upLog", 1);
                }
                // imageList holds the Uris of the thumbnails attached at the time of the tap,
                // possibly none.
                args.put("imageList", imageUris);
                CommandExecutor.getInstance().execute(FeedbackCommand.class,
                        args, submitCallback);
                // Hides the soft keyboard after the request starts. Each nested check covers a
                // step that may be missing, such as having no focused view.
                InputMethodManager keyboard = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (keyboard != null) {
                    if (keyboard.isActive()) {
                        if (getActivity().getCurrentFocus() != null) {
                            if (getActivity().getCurrentFocus()
                                    .getWindowToken() != null) {
                                keyboard.hideSoftInputFromWindow(getActivity()
                                        .getCurrentFocus().getWindowToken(),
                                        InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }
                    }
                }
            }
        }
    }
}
