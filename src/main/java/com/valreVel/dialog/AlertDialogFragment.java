package com.valreVel.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;

import com.valreVel.alarmClock.R;
import com.valreVel.dialog.AlertDialog.InputValidator;
import com.valreVel.widget.ValidatedEditText;

/**
 * Dialog fragment whose whole setup lives in the Bundle from getArguments(), filled by the chained setters,
 * so onCreateDialog rebuilds the same dialog each time it runs. Only adapter, customView and icon are plain
 * fields, and onSaveInstanceState never writes them to outState.
 */
public class AlertDialogFragment extends DialogFragment {

    public interface ClickListener {
        void onClick(AlertDialogFragment dialog, int which);
    }

    public interface MultiChoiceListener {
        void onClick(AlertDialogFragment dialog, int which, boolean isChecked);
    }

    public interface DismissListener {
        void onDismissed(AlertDialogFragment dialog);
    }

    private static final String[] editTextIds = {"editText1", "editText2"};
    // view ids of the edit texts whose values are stored under editValueKeys
    private static final int[] editTextViewIds = AlertDialog.EDIT_TEXT_IDS;

    /**
     * Index i is the extras key for the value of view editTextViewIds[i]. The positive handler
     * walks editTextViewIds' indexes into this array, so it must be at least as long.
     */
    public static final String[] editValueKeys = {"edit1Value", "edit2Value"};

    protected ListAdapter adapter;

    private View customView = null;
    private Drawable icon = null;

    /**
     * Callbacks reach whatever getTargetFragment() returns, and only when it implements ClickListener,
     * MultiChoiceListener or DismissListener.
     */
    public static AlertDialogFragment newInstance(Fragment target) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setTargetFragment(target, 0);
        return fragment;
    }

    /**
     * Receives editValue, edit1Value and edit2Value on a positive click. It is null until
     * putStringExtra first runs, and it is not part of getArguments() or outState.
     */
    private Bundle extras = null;

    public Bundle getExtras() {
        return extras;
    }

    public void setExtras(final Bundle extras) {
        this.extras = extras;
    }

    /**
     * A checkedItem of -1 means nothing is checked, and onSaveInstanceState saves it only when it is 0 or more. onCreateDialog
     * leaves checkedItems null for single-choice lists.
     */
    private class CheckedState {
        int checkedItem = -1;
        boolean[] checkedItems;
    }

    CheckedState state = new CheckedState();

    /**
     * Handles item clicks in single-choice lists, where which is the item position. The position
     * is recorded so onSaveInstanceState can save it. dismiss() runs only when no positive text or id is set; otherwise
     * the choice waits for the positive button.
     */
    DialogInterface.OnClickListener singleChoiceListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            state.checkedItem = which;
            Fragment target = getTargetFragment();
            if (target instanceof ClickListener) {
                ((ClickListener) target).onClick(AlertDialogFragment.this, which);
            }

            Bundle args = getArguments();
            if (args.getString("positive") != null || args.getInt("positive_id") != 0) {
                // the positive button dismisses the dialog
            } else {
                dismiss();
            }
        }
    };

    /**
     * Mirrors each toggle into state.checkedItems, the array onSaveInstanceState saves as ItemStates, so checks
     * survive recreation.
     */
    DialogInterface.OnMultiChoiceClickListener multiChoiceListener = new DialogInterface.OnMultiChoiceClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which, boolean checked) {
            state.checkedItems[which] = checked;
            Fragment target = getTargetFragment();
            if (target instanceof MultiChoiceListener) {
                ((MultiChoiceListener) target).onClick(AlertDialogFragment.this, which, checked);
            }
        }
    };

    /**
     * Unlike the other put helpers, this writes into extras, not getArguments(), so onCreateDialog never reads values
     * stored here.
     */
    private AlertDialogFragment putStringExtra(String key, String value) {
        Bundle args = getExtras();
        if (args == null)
            args = new Bundle();
        args.putString(key, value);
        setExtras(args);
        return this;
    }

    /**
     * Each helper creates a Bundle when getArguments() is null and hands it back through setArguments(Bundle).
     */
    private AlertDialogFragment putIntArg(String key, int value) {
        Bundle args = getArguments();
        if (args == null)
            args = new Bundle();
        args.putInt(key, value);
        setArguments(args);
        return this;
    }

    private AlertDialogFragment putIntArrayArg(String key, int[] value) {
        Bundle args = getArguments();
        if (args == null)
            args = new Bundle();
        args.putIntArray(key, value);
        setArguments(args);
        return this;
    }

    private AlertDialogFragment putStringArg(String key, String value) {
        Bundle args = getArguments();
        if (args == null)
            args = new Bundle();
        args.putString(key, value);
        setArguments(args);
        return this;
    }

    private AlertDialogFragment putCharSequenceArg(String key, CharSequence value) {
        Bundle args = getArguments();
        if (args == null)
            args = new Bundle();
        args.putCharSequence(key, value);
        setArguments(args);
        return this;
    }

    private AlertDialogFragment putStringArrayArg(String key, String[] value) {
        Bundle args = getArguments();
        if (args == null)
            args = new Bundle();
        args.putStringArray(key, value);
        setArguments(args);
        return this;
    }

    private AlertDialogFragment putBooleanArg(String key, boolean value) {
        Bundle args = getArguments();
        if (args == null)
            args = new Bundle();
        args.putBoolean(key, value);
        setArguments(args);
        return this;
    }

    private AlertDialogFragment putBooleanArrayArg(String key, boolean[] value) {
        Bundle args = getArguments();
        if (args == null)
            args = new Bundle();
        args.putBooleanArray(key, value);
        setArguments(args);
        return this;
    }

    private AlertDialogFragment putFloatArg(String key, float value) {
        Bundle args = getArguments();
        if (args == null)
            args = new Bundle();
        args.putFloat(key, value);
        setArguments(args);
        return this;
    }

    public AlertDialogFragment setIcon(int iconResId) {
        return putIntArg("icon_id", iconResId);
    }

    public AlertDialogFragment setSelectable(boolean selectable) {
        putBooleanArg("selectable", selectable);
        return this;
    }

    public AlertDialogFragment setSingleChoiceItems(String[] items, int checkedItem) {
        return setSingleChoiceItemsWithIcons(items, null, checkedItem);
    }

    /**
     * checkedItem is a position in items. onCreateDialog uses it only when no CheckedItem was saved.
     */
    public AlertDialogFragment setSingleChoiceItemsWithIcons(String[] items, int[] icons, int checkedItem) {
        if (icons != null)
            putIntArrayArg("choice_icons", icons);
        putStringArrayArg("choice_strings", items);
        putBooleanArg("multichoice", false);
        putIntArg("checked_item", checkedItem);
        return this;
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
    }

    public AlertDialogFragment setSingleChoiceAdapter(ListAdapter adapter, int checkedItem) {
        return setSingleChoiceAdapterWithIcons(adapter, null, checkedItem);
    }

    /**
     * Stores null choice_strings so that onCreateDialog, finding no items or item ids, falls through to the
     * adapter field.
     */
    public AlertDialogFragment setSingleChoiceAdapterWithIcons(ListAdapter adapter, int[] icons, int checkedItem) {
        this.adapter = adapter;
        return setSingleChoiceItemsWithIcons(null, icons, checkedItem);
    }

    public AlertDialogFragment setMultiChoiceItems(String[] items, boolean[] checkedItems) {
        return setMultiChoiceItemsWithIcons(items, null, checkedItems);
    }

    /**
     * multiChoiceListener writes into the checked array by item position, so checkedItems needs
     * one entry per item.
     */
    public AlertDialogFragment setMultiChoiceItemsWithIcons(String[] items, int[] icons, boolean[] checkedItems) {
        if (icons != null)
            putIntArrayArg("choice_icons", icons);
        putStringArrayArg("choice_strings", items);
        putBooleanArrayArg("multichoice_state", checkedItems);
        putBooleanArg("multichoice", true);
        return this;
    }

    /**
     * For title, message and the buttons, an id of 0 means unset, and onCreateDialog uses an id only when the
     * matching string key is absent.
     */
    public AlertDialogFragment setTitleId(int resId) {
        return putIntArg("title_id", resId);
    }

    public AlertDialogFragment setMessageId(int resId) {
        return putIntArg("message_id", resId);
    }

    public AlertDialogFragment setPositiveButtonId(int resId) {
        return putIntArg("positive_id", resId);
    }

    public AlertDialogFragment setNegativeButtonId(int resId) {
        return putIntArg("negative_id", resId);
    }

    public AlertDialogFragment setTitle(String text) {
        return putStringArg("title", text);
    }

    public AlertDialogFragment setMessage(CharSequence text) {
        return putCharSequenceArg("message", text);
    }

    /**
     * onCreateDialog applies a line spacing only when this key was set.
     */
    public AlertDialogFragment setMessageLineSpacing(float multiplier) {
        return putFloatArg("message_lsm", multiplier);
    }

    public AlertDialogFragment setPositiveButton(String text) {
        return putStringArg("positive", text);
    }

    public AlertDialogFragment setNegativeButton(String text) {
        return putStringArg("negative", text);
    }

    /**
     * Type 2 builds a ProgressDialog, 1 uses the warning layout, and any other value uses the info
     * layout.
     */
    public AlertDialogFragment setType(int type) {
        return putIntArg("type", type);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() must be non-null here, which holds once any setter has run.
        Bundle args = getArguments();
        int type = args.getInt("type", 0);
        int titleId = args.getInt("title_id");
        int messageId = args.getInt("message_id");

        Activity activity = getActivity();
        Context context = activity.getApplicationContext();

        String title = args.getString("title");
        if (title == null && titleId != 0)
            title = context.getString(titleId);
        CharSequence message = args.getCharSequence("message");
        if (message == null && messageId != 0)
            message = context.getString(messageId);

        String text1 = args.getString("editText");
        String[] texts = new String[editTextIds.length];
        for (int i = 0; i < editTextIds.length; i++) {
            texts[i] = args.getString(editTextIds[i]);
        }

        // -1 means no field auto-submits.
        int autoSubmitIdx = args.getInt("autoSubmitEditTextIdx", -1);

        // type 2 is a progress dialog
        if (type == 2) {
            // The progress dialog skips buttons, lists, icons and views.
            ProgressDialog dialog2 = new ProgressDialog(activity);
            dialog2.setTitle(title);
            dialog2.setMessage(message);
            dialog2.setCancelable(isCancelable());
            return dialog2;
        }

        int iconId = args.getInt("icon_id");
        String iconPackage = args.getString("icon_pkg");
        int positiveId = args.getInt("positive_id");
        int negativeId = args.getInt("negative_id");
        int view_id = args.getInt("view_id");
        int separatorColor = args.getInt("separator_color", 0);
        boolean multiChoice = args.getBoolean("multichoice");
        String[] items = null;
        int[] item_ids = null;
        int[] icons = null;
        int checkedItem = 0;
        boolean[] checkedItems = null;
        if (multiChoice) {
            items = args.getStringArray("choice_strings");
            icons = args.getIntArray("choice_icons");

            // A saved ItemStates wins over the initial multichoice_state, so toggles made before
            // recreation survive.
            if (savedInstanceState != null && savedInstanceState.containsKey("ItemStates"))
                checkedItems = savedInstanceState.getBooleanArray("ItemStates");
            else
                checkedItems = args.getBooleanArray("multichoice_state");
        } else {
            items = args.getStringArray("choice_strings");
            item_ids = args.getIntArray("choice_string_ids");
            icons = args.getIntArray("choice_icons");

            // A saved CheckedItem likewise wins over checked_item.
            if (savedInstanceState != null && savedInstanceState.containsKey("CheckedItem"))
                checkedItem = savedInstanceState.getInt("CheckedItem");
            else
                checkedItem = args.getInt("checked_item");
        }

        // Refilled on every call because onSaveInstanceState saves from state.
        state.checkedItem = checkedItem;
        state.checkedItems = checkedItems;

        String positiveString = args.getString("positive");
        if (positiveString == null && positiveId != 0)
            positiveString = context.getString(positiveId);
        String negativeString = args.getString("negative");
        if (negativeString == null && negativeId != 0)
            negativeString = context.getString(negativeId);

        int layout;
        switch (type) {
            case 1:
                layout = R.layout.warning_dialog;
                break;
            default:
                layout = R.layout.info_dialog;
                break;
        }

        boolean cancelable = isCancelable();
        // A cancelable key, when present, overrides isCancelable(); otherwise isCancelable()'s own value is passed to
        // setCancelable(boolean).
        setCancelable(args.containsKey("cancelable") ? args.getBoolean("cancelable") : cancelable);
        // When their keys are absent, selectable defaults to true and the vertical button layout
        // to false.
        boolean selectable = args.containsKey("selectable") ? args.getBoolean("selectable") : true;
        boolean use_vertical_button_layout = args.containsKey("use_vertical_button_layout") ? args.getBoolean("use_vertical_button_layout") : false;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setFragment(this)
                .setCheckboxVisible(selectable)
                .setLayoutId(layout)
                .setTitle(title)
                .setInputText(text1).setEditorActionIndex(autoSubmitIdx)
                .setStackButtons(use_vertical_button_layout)
                .setPositiveButton(positiveString, new DialogInterface.OnClickListener() {
                    // Copies each edit field found in the dialog into extras before dismiss() and
                    // notifyPositive(), so the listener can read them through getExtras(). A field
                    // missing from the dialog leaves its key as it was.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Dialog dlg = getDialog();
                        ValidatedEditText et = null;
                        if (dlg != null)
                            et = (ValidatedEditText) dlg.findViewById(android.R.id.edit);
                        if (et != null) {
                            AlertDialogFragment.this.putStringExtra("editValue", et.getText().toString());
                        }
                        for (int i = 0; i < editTextViewIds.length; i++) {
                            ValidatedEditText et2 = null;
                            if (dlg != null)
                                et2 = (ValidatedEditText) dlg.findViewById(editTextViewIds[i]);
                            if (et2 != null) {
                                AlertDialogFragment.this.putStringExtra(editValueKeys[i], et2.getText().toString());
                            }
                        }
                        AlertDialogFragment.this.dismiss();
                        notifyPositive();
                    }
                })
                .setNegativeButton(negativeString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AlertDialogFragment.this.dismiss();
                        notifyNegative();
                    }
                });

        // List source priority is string items, then item ids, then adapter. Multi-choice shows a
        // list only with string items.
        if (items != null || item_ids != null || adapter != null) {
            if (multiChoice) {
                if (items != null)
                    builder.setMultiChoiceItems(items, icons, checkedItems, multiChoiceListener);
            } else if (items != null)
                builder.setSingleChoiceItems(items, icons, checkedItem, singleChoiceListener);
            else if (item_ids != null)
                builder.setSingleChoiceItemsById(item_ids, icons, checkedItem, singleChoiceListener);
            else {
                builder.setSingleChoiceAdapter(adapter, checkedItem, singleChoiceListener);
            }
        }

        if (separatorColor != 0)
            builder.setSeparatorColor(separatorColor);

        // Icon source priority is resource id, then the drawable field, then the package name.
        if (iconId != 0) {
            builder.setIcon(iconId);
        } else if (icon != null) {
            builder.setIconDrawable(icon);
        } else if (iconPackage != null) {
            builder.setIconFromPackage(iconPackage);
        }
        // customView wins over view_id. The text validator is applied only to a view inflated from
        // view_id.
        if (customView != null) {
            builder.setCustomView(customView);
        } else if (view_id != 0) {
            LayoutInflater inflater = activity.getLayoutInflater();
            builder.setCustomView(inflater.inflate(view_id, null));
            Parcelable validator = args.getParcelable("text_validator");
            if (validator instanceof InputValidator) {
                builder.setInputValidator((InputValidator) validator);
            }
        }
        if (message != null) {
            builder.setMessage(message);
        }
        if (args.containsKey("message_lsm"))
            builder.setLineSpacing(args.getFloat("message_lsm"));

        return builder.create();
    }

    protected void notifyPositive() {
        Fragment target = getTargetFragment();
        if (target instanceof ClickListener) {
            ((ClickListener) target).onClick(this, DialogInterface.BUTTON_POSITIVE);
        }
    }

    protected void notifyNegative() {
        Fragment target = getTargetFragment();
        if (target instanceof ClickListener) {
            ((ClickListener) target).onClick(this, DialogInterface.BUTTON_NEGATIVE);
        }
    }

    /**
     * Writes only the keys onCreateDialog checks for. Skipping -1 and null makes onCreateDialog fall back to getArguments().
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (state.checkedItem >= 0)
            outState.putInt("CheckedItem", state.checkedItem);
        if (state.checkedItems != null)
            outState.putBooleanArray("ItemStates", state.checkedItems);
    }

    /**
     * An IllegalStateException from super.show is logged and swallowed, so the dialog may not appear
     * and the caller is not told.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            Log.e("DTAlertDialogFragment", "failed to show dialog " + tag, e);
        }
    }

    /**
     * Calls super.dismiss() only when getFragmentManager() is non-null. Otherwise it dismisses the Dialog from getDialog(), or
     * does nothing when that is null too.
     */
    @Override
    public void dismiss() {
        if (getFragmentManager() != null)
            super.dismiss();
        else {
            Dialog dlg = getDialog();
            if (dlg != null)
                dlg.dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // dismiss() runs first, then the subclass hook, then any DismissListener from getTargetFragment().
        dismiss();
        onDismissed();

        Fragment target = getTargetFragment();
        if (target instanceof DismissListener) {
            DismissListener listener = (DismissListener) target;
            listener.onDismissed(this);
        }
    }

    /**
     * Empty hook for subclasses that runs before the DismissListener.
     */
    protected void onDismissed() {

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dismiss();
        onCancelled();
    }

    /**
     * Empty hook for subclasses that runs after dismiss().
     */
    protected void onCancelled() {

    }

}
