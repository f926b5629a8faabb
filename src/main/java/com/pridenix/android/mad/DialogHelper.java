/*
 * Builds the app's dialogs in two ways: static methods take an Activity on each call, and instance
 * methods use the Activity given to the public constructor. That constructor also records the
 * current date for the date picker. One static ProgressDialog is shared by the static and instance
 * loading methods, so dismiss and change calls act on whichever loading dialog was shown last. The
 * custom dialogs inflate a shared layout, hide the parts they don't use, and set a minimum width
 * of screen width minus 10. Button and item callbacks run with their exceptions caught, then the
 * dialog is dismissed.
 */
package com.pridenix.android.mad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pridenix.AA_Rescue.R;

import java.util.Calendar;

public class DialogHelper implements Animation.AnimationListener {
    private Activity _activity;
    /**
     * Set only by the showLoadingDialog methods; a dismiss or change call needs one of them to
     * have run first, because each one dereferences this field.
     */
    public static ProgressDialog _progressDialog;

    /**
     * Lazily made instance that serves only as the rotation animation's listener, whose callbacks
     * do nothing.
     */
    private static DialogHelper instance;

    private int _year;
    private int _month;
    private int _day;

    /**
     * Leaves _activity null, so instance methods called on this object skip their work.
     */
    private DialogHelper() {

    }

    private static DialogHelper getInstance() {
        if (instance == null)
            instance = new DialogHelper();
        return instance;
    }

    /**
     * The date is taken here, so showDatePickerDialog opens on the day this helper was built, not
     * the day it is shown.
     */
    public DialogHelper(Activity activity) {
        _activity = activity;

        final Calendar c = Calendar.getInstance();
        _year = c.get(Calendar.YEAR);
        _month = c.get(Calendar.MONTH);
        _day = c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Posted to the UI thread so it can be called from a background thread; the dialog is
     * indeterminate and cannot be cancelled, and it replaces any earlier reference in
     * _progressDialog.
     */
    public static void showLoadingDialog(final Activity activity, final String title, final String message) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    _progressDialog = ProgressDialog.show(activity, title, message, true, false);
                    _progressDialog.setCanceledOnTouchOutside(false);
                }
            });
        }
    }

    /**
     * Dismisses only the most recently stored loading dialog; an earlier one that was overwritten
     * stays on screen.
     */
    public static void dismissLoadingDialog(final Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    _progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Unlike the static version, this one can be cancelled with the back key, which fires
     * onCancelled; touches outside still do not close it.
     */
    public void showLoadingDialog(final String title, final String message, final DialogInterface.OnCancelListener onCancelled) {
        if (_activity != null) {
            _activity.runOnUiThread(new Runnable() {
                public void run() {
                    _progressDialog = ProgressDialog.show(_activity, title, message, true, true, onCancelled);
                    _progressDialog.setCanceledOnTouchOutside(false);
                }
            });
        }
    }

    /**
     * Changes the text of the shared loading dialog on the UI thread.
     */
    public void changeLoadingDialogMessage(final String message) {
        if (_activity != null) {
            _activity.runOnUiThread(new Runnable() {
                public void run() {
                    _progressDialog.setMessage(message);
                }
            });
        }
    }

    public void changeLoadingDialogTitle(final String title) {
        if (_activity != null) {
            _activity.runOnUiThread(new Runnable() {
                public void run() {
                    _progressDialog.setTitle(title);
                }
            });
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Shows a spinning-image progress dialog and returns it; the caller must dismiss it, since it
     * is not stored in _progressDialog.
     */
    public static Dialog showCustomProgressBar(Activity a, String title, String message) {
        final Dialog dialog = new Dialog(a);

        LinearLayout main = (LinearLayout) a.getLayoutInflater().inflate(R.layout.custom_progressbar_indeterminate, null, false);
        Animation animRotate = AnimationUtils.loadAnimation(a, R.anim.rotation_animation);

        animRotate.setAnimationListener(getInstance());

        TextView tv_title = (TextView) main.findViewById(R.id.ind_progressbar_title);
        TextView tv_message = (TextView) main.findViewById(R.id.ind_progressbar_message);
        ImageView loader = (ImageView) main.findViewById(R.id.ind_progressbar_image);

        loader.startAnimation(animRotate);

        tv_title.setText(title);
        tv_message.setText(message);

        int width = a.getWindowManager().getDefaultDisplay().getWidth();
        main.setMinimumWidth(width - 10);

        // Android requires window features to be requested before content is set, so this must
        // come before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(main);
        dialog.show();

        return dialog;
    }

    /**
     * One-button dialog with the cancel button hidden. Callers often pass null for onClick; the
     * resulting exception is caught, so the button still dismisses the dialog.
     */
    public static void showOkDialog(Activity a, String title, String message, String okButtonText, Drawable imageDrawable, final ICommand<?, Void> onClick) {
        final Dialog dialog = new Dialog(a);

        LinearLayout main = (LinearLayout) a.getLayoutInflater().inflate(R.layout.custom_dialog, null, false);

        final TextView tv_title = (TextView) main.findViewById(R.id.dialog_title);
        TextView tv_message = (TextView) main.findViewById(R.id.dialog_message);
        Button ok = (Button) main.findViewById(R.id.dialog_positivebutton);
        Button cancel = (Button) main.findViewById(R.id.dialog_negativebutton);

        tv_title.setText(title);
        tv_message.setText(message);

        ok.setText(okButtonText);
        cancel.setVisibility(View.GONE);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    onClick.execute(null);
                } catch (Exception e) {

                }

                dialog.dismiss();
            }
        });

        int width = a.getWindowManager().getDefaultDisplay().getWidth();

        main.setMinimumWidth(width - 10);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(main);
        dialog.show();
    }

    /**
     * Shows the options as a tappable list in place of the message and buttons; a tap passes that
     * item's text to onClick and then closes the dialog.
     */
    public static void showListDialog(final Activity a, String title, String[] options, Drawable drawable, final ICommand<?, String> onClick) {
        final Dialog dialog = new Dialog(a);

        LinearLayout main = (LinearLayout) a.getLayoutInflater().inflate(R.layout.custom_dialog, null, false);

        TextView tv_title = (TextView) main.findViewById(R.id.dialog_title);
        TextView tv_message = (TextView) main.findViewById(R.id.dialog_message);
        LinearLayout buttons = (LinearLayout) main.findViewById(R.id.dialog_ll_buttons);
        ListView list_options = (ListView) main.findViewById(R.id.dialog_lv_options);

        tv_message.setVisibility(View.GONE);
        buttons.setVisibility(View.GONE);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(a, android.R.layout.simple_list_item_1, options);

        list_options.setVisibility(View.VISIBLE);
        list_options.setAdapter(adapter);
        list_options.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    onClick.execute(adapterView.getAdapter().getItem(position).toString());
                } catch (Exception e) {

                }

                dialog.dismiss();
            }
        });

        tv_title.setText(title);

        int width = a.getWindowManager().getDefaultDisplay().getWidth();

        main.setMinimumWidth(width - 10);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(main);
        dialog.show();
    }

    /**
     * Two-button dialog; each button runs its own callback and then dismisses, and a null callback
     * just fails inside the catch.
     */
    public static void showOkCancelDialog(final Activity a, String title, String message, String okButtonText, String cancelButtonText, Drawable imageDrawable, int color, final ICommand<?, Void> onOkClick, final ICommand<?, Void> onCancelClick) {
        final Dialog dialog = new Dialog(a);

        LinearLayout main = (LinearLayout) a.getLayoutInflater().inflate(R.layout.custom_dialog, null, false);

        final TextView tv_title = (TextView) main.findViewById(R.id.dialog_title);
        TextView tv_message = (TextView) main.findViewById(R.id.dialog_message);
        Button ok = (Button) main.findViewById(R.id.dialog_positivebutton);
        Button cancel = (Button) main.findViewById(R.id.dialog_negativebutton);

        tv_title.setText(title);
        tv_message.setText(message);

        ok.setText(okButtonText);
        cancel.setText(cancelButtonText);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    onOkClick.execute(null);
                } catch (Exception e) {

                }
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    onCancelClick.execute(null);
                } catch (Exception e) {

                }
                dialog.dismiss();
            }
        });

        int width = a.getWindowManager().getDefaultDisplay().getWidth();

        main.setMinimumWidth(width - 10);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(main);
        dialog.show();
    }

    /**
     * Builds its layout in code rather than from the shared layout and uses the standard dialog
     * title. The image, when given, sits to the left of the message. OK passes the typed text to
     * onOkClicked, prints any exception, and then dismisses.
     */
    public static void showInputDialog(final Activity a, String title, String message, String buttonText, Drawable imageDrawable, int inputType, Drawable buttonStyle, final ICommand<Void, String> onOkClicked) {
        final Dialog dialog = new Dialog(a);

        dialog.setTitle(title);

        LinearLayout dialogContent = new LinearLayout(a);

        dialogContent.setOrientation(LinearLayout.VERTICAL);
        dialogContent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final TextView dialogMessage = new TextView(a);
        dialogMessage.setText(message);
        dialogMessage.setInputType(inputType);
        dialogMessage.setPadding(10, 2, 10, 2);

        if (imageDrawable == null) {
            dialogContent.addView(dialogMessage);
        } else {
            LinearLayout imageLayout = new LinearLayout(a);
            imageLayout.setOrientation(LinearLayout.HORIZONTAL);

            ImageView dialogImage = new ImageView(a);
            dialogImage.setImageDrawable(imageDrawable);

            imageLayout.addView(dialogImage);
            imageLayout.addView(dialogMessage);
            dialogContent.addView(imageLayout);
        }

        final EditText input = new EditText(a);
        Button dialogOk = new Button(a);
        dialogOk.setText(buttonText);
        dialogOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    onOkClicked.execute(input.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dialog.dismiss();
            }
        });

        // The custom background and padding are applied only when a style is given; otherwise the
        // default button look stays.
        if (buttonStyle != null) {
            dialogOk.setBackgroundDrawable(buttonStyle);
            dialogOk.setPadding(10, 10, 10, 10);
        }

        dialogContent.addView(input);
        dialogContent.addView(dialogOk);

        dialog.setContentView(dialogContent);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Needs a helper made with an Activity; the standard alert is built and shown on the UI thread
     * and cannot be closed by an outside touch.
     */
    public void showConfirmDialog(final String title, final String message, final String buttonPositive, final String buttonNegative, final DialogInterface.OnClickListener positiveEvent, final DialogInterface.OnClickListener negativeEvent) {
        if (_activity != null) {
            _activity.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog dialog = new AlertDialog.Builder(_activity).setMessage(message).setTitle(title).setPositiveButton(buttonPositive, positiveEvent).setNegativeButton(buttonNegative, negativeEvent).create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            });
        }
    }

    /**
     * Not posted to the UI thread, so it must be called from it; the picker starts at the date
     * captured in the constructor.
     */
    public void showDatePickerDialog(String title, DatePickerDialog.OnDateSetListener datePickerListener) {
        DatePickerDialog dpd = new DatePickerDialog(_activity, datePickerListener, _year, _month, _day);
        dpd.setTitle(title);
        dpd.setCanceledOnTouchOutside(false);
        dpd.show();
    }

}
