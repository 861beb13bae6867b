/*
 * Builds a themed Dialog from a layout resource. A fluent Builder collects the icon, title,
 * message, buttons, custom view or choice list, and create() inflates the layout, fills or hides
 * each part, and wires the listeners. Both buttons call their listener and then dismiss;
 * side-by-side buttons switch to a vertical stack when one reports text overflow. The list click
 * listener and ChoiceAdapter are inner classes of the Builder and read and write its items,
 * selectedIndex, checkedItems and multiChoice fields, so a click updates that state and
 * invalidates the adapter to redraw. show() narrows the window in landscape.
 */
package com.valreVel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valreVel.alarmClock.R;
import com.valreVel.font.FontFactory;
import com.valreVel.util.Containers.KeyValue;
import com.valreVel.util.SystemUtils;
import com.valreVel.widget.DTButton;
import com.valreVel.widget.DTListView;
import com.valreVel.widget.ViewHelpers;
import com.valreVel.widget.ValidatedEditText;

import java.util.ArrayList;

/*
 * 
 * set icon, title, message, custom view, layout id, input validator, cancelListener, positiveButton, negativeButton
 * one of:
 * - items
 * - single choice items
 * - multi choice items
 * 
 */

// extended AlertDialog with some extra options
public class AlertDialog extends Dialog
{
    /**
     * Every setter returns this for chaining, and create() reads the fields at the moment it runs.
     * The list listener and adapter keep referring to this builder's fields after create(), so
     * changing the builder later also changes how an already created dialog's list behaves.
     */
    public static class Builder 
    {
        // basic dialog elements
        private Context context                                     = null;
        /**
         * A null icon makes create() hide the icon view.
         */
        private Drawable icon                                       = null;
        private CharSequence title                                  = null;
        private CharSequence message                                = null;
        /**
         * Zero leaves the message view's own spacing; any other value is used as the line spacing
         * multiplier with no extra spacing added.
         */
        private float lineSpacing                                   = 0.0f;
        private View customView                                     = null;
        /**
         * Only takes effect when the custom view contains an edit field with id android.R.id.edit.
         */
        private InputValidator inputValidator                       = null;
        
        // buttons that will be visible, listeners and labels
        private OnCancelListener cancelListener                     = null;
        
        /**
         * A null label hides that button; when both labels are null the whole button holder is
         * hidden.
         */
        private CharSequence positiveText                           = null;
        private CharSequence negativeText                           = null;
        private OnClickListener positiveListener                    = null;
        private OnClickListener negativeListener                    = null;
        
        /**
         * The single choice setters and the multi choice setter each clear the other listener. If
         * either listener is non-null and there is no custom view, create() replaces the content
         * area with a list.
         */
        private OnClickListener itemListener                        = null;
        private OnMultiChoiceClickListener multiChoiceListener      = null;

        // advanced dialog features, defaults should fit in most cases
        private boolean stackButtons                                = false;
        /**
         * Icon re-centering in create() applies only while this default layout is used.
         */
        private int layoutId                                        = R.layout.info_dialog;
        /**
         * Zero means the layout's separator color is kept, so a fully transparent color cannot be
         * set through this field.
         */
        private int separatorColor                                  = 0;
        private boolean cancelable                                  = true;
        /**
         * When false, the adapter hides each row's checkbox and centers the label.
         */
        private boolean checkboxVisible                             = true;
        private String inputText                                    = null;
        /**
         * Per-field initial texts, indexed the same way as EDIT_TEXT_IDS.
         */
        private String[] inputTexts                                 = null;
        /**
         * Index into EDIT_TEXT_IDS of the field whose Enter or Done action clicks the positive
         * button.
         */
        private int editorActionIndex                               = -1;
        
        // listview in case of item listener
        private ArrayList<KeyValue<String, Long>> items             = null;
        /**
         * Drawable resource ids matched to items by position.
         */
        private ArrayList<Integer> itemIcons                        = null;
        /**
         * Java array assignment stores the caller's array itself, and clicks toggle its entries in
         * place, so the caller's array reflects the user's choices.
         */
        private boolean[] checkedItems;
        private boolean multiChoice                                 = false;
        /**
         * The row drawn as checked in single choice mode; it is overwritten on every click.
         */
        private int selectedIndex;
        /**
         * When set, this adapter is used in place of ChoiceAdapter.
         */
        private ListAdapter adapter;
        
        public Builder(Context context)
        {
            this.context = context;
        }
        
        // the fragment that hosts the dialog
        private AlertDialogFragment fragment                        = null;

        public Builder setFragment(AlertDialogFragment fragment){
            this.fragment = fragment;
            return this;
        }

        public Builder setCheckboxVisible(boolean visible){
            this.checkboxVisible = visible;
            return this;
        }

        /**
         * Each resource id is used both to load the label and as the row id. The adapter is
         * cleared so the generated list is shown. With null icon ids, any icons loaded earlier are
         * kept.
         */
        public Builder setSingleChoiceItemsById(int[] ids, int[] iconIds, int selectedIndex, OnClickListener listener) {
            loadItemsFromResources(ids);
            if (iconIds != null) {
                loadItemIcons(iconIds);
            }
            adapter = null;
            this.selectedIndex = selectedIndex;
            multiChoice = false;
            itemListener = listener;
            multiChoiceListener = null;
            
            return this;
        }
        
        /**
         * Labels get positional row ids, so labels {"A","B"} get ids 0 and 1.
         */
        public Builder setSingleChoiceItems(String[] labels, int[] iconIds, int selectedIndex, OnClickListener listener) {
            loadItems(labels);
            if (iconIds != null) {
                loadItemIcons(iconIds);
            }
            adapter = null;
            this.selectedIndex = selectedIndex;
            multiChoice = false;
            itemListener = listener;
            multiChoiceListener = null;
            
            return this;
        }
        
        /**
         * Drops generated items so the list shows the given adapter instead. checkedItems is left
         * as it was.
         */
        public Builder setSingleChoiceAdapter(ListAdapter adapter, int selectedIndex, OnClickListener listener) {
            items = null;
            this.adapter = adapter;
            this.selectedIndex = selectedIndex;
            multiChoice = false;
            itemListener = listener;
            multiChoiceListener = null;
            
            return this;
        }   
        
        /**
         * checkedItems may be null; clicks then report false as the checked state.
         */
        public Builder setMultiChoiceItems(String[] labels, int[] iconIds, boolean[] checkedItems, OnMultiChoiceClickListener listener) {
            loadItems(labels);
            if (iconIds != null) {
                loadItemIcons(iconIds);
            }
            this.checkedItems = checkedItems;
            multiChoice = true;
            multiChoiceListener = listener;
            itemListener = null;
            
            return this;
        }
        
        /**
         * Each id goes through context.getString, so an id that is not a string resource throws
         * Resources.NotFoundException.
         */
        private void loadItemsFromResources(int[] ids) {
            items = new ArrayList<KeyValue<String, Long>>(ids.length);
            for (int i=0; i<ids.length; i++) {
                String name = context.getString(ids[i]);
                items.add(new KeyValue<String, Long>(name, (long)ids[i]));
            }
        }
        
        private void loadItems(String[] labels) {
            items = new ArrayList<KeyValue<String, Long>>(labels.length);
            for (int i=0; i<labels.length; i++) {
                items.add(new KeyValue<String, Long>(labels[i], (long)i));
            } 
        }
        
        /**
         * ChoiceAdapter reads icons by row position, so this array needs at least as many entries
         * as there are items.
         */
        private void loadItemIcons(int[] iconIds) {
            itemIcons = new ArrayList<Integer>();
            for (int i=0; i<iconIds.length; i++) {
                itemIcons.add(iconIds[i]);
            }
        }
        
        @SuppressWarnings("deprecation")
        public Builder setIcon(int iconId)
        {
        	// Passing 0 clears the icon, which makes create() hide the icon view.
        	icon = iconId == 0 ? null : context.getResources().getDrawable(iconId);
            return this;
        }
        
        public Builder setIconFromPackage(String packageName)
        {
            icon = SystemUtils.getAppIcon(context, packageName);
            return this;
        }
        
        public Builder setIconDrawable(Drawable icon)
        {
            this.icon = icon;
            return this;
        }
        
        public Builder setMessage(CharSequence message)
        {
            this.message = message;
            return this;
        }
        
        // set spacing between lines
        public Builder setLineSpacing(float lineSpacing)
        {
            this.lineSpacing = lineSpacing;
            return this;
        }
        
        public Builder setTitle(CharSequence title)
        {
            this.title = title;
            return this;
        }

        public Builder setCustomView(View customView)
        {
            this.customView = customView;
            return this;
        }
        
        public Builder setInputValidator(InputValidator inputValidator)
        {
            this.inputValidator = inputValidator;
            return this;
        }
        
        public Builder setOnCancelListener(OnCancelListener cancelListener)
        {
            this.cancelListener = cancelListener;
            return this;
        }
        
        public Builder setPositiveButton(CharSequence text, OnClickListener clickListener)
        {
            this.positiveText = text;
            positiveListener = clickListener;
            return this;
        }
        
        public Builder setNegativeButton(CharSequence text, OnClickListener clickListener)
        {
            this.negativeText = text;
            negativeListener = clickListener;
            return this;
        }
        
        public Builder setSeparatorColor(int color)
        {
            separatorColor = color;
            return this;
        }
        
        public Builder setLayoutId(int id)
        {
            // Passing 0 restores the default info_dialog layout.
            this.layoutId = id == 0 ? R.layout.info_dialog : id;
            return this;
        }
        
        public Builder setInputText(String inputText)
        {
            this.inputText = inputText;
            return this;
        }
        
        public Builder setEditorActionIndex(int index)
        {
            this.editorActionIndex = index;
            return this;
        }
        
        /**
         * Stacks the buttons as soon as the dialog is created, instead of waiting for a button to
         * report overflow.
         */
        public Builder setStackButtons(boolean stackButtons)
        {
            this.stackButtons = stackButtons;
            return this;
        }
        
        /**
         * Both buttons are made full width with weight 0, and the second loses its left margin,
         * which only spaced it from its neighbour in the row. Size listeners are removed so
         * overflow checks stop once stacked. The casts require the buttons to sit directly in a
         * LinearLayout.
         */
        private void stackButtonsVertically(LinearLayout buttonHolder, Button button1, Button button2)
        {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button1.getLayoutParams();
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            params.weight = 0;
            if(button1 instanceof DTButton)
                ((DTButton)button1).setSizeChangedListener(null);
            button1.setLayoutParams(params);

            params = (LinearLayout.LayoutParams) button2.getLayoutParams();
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            params.weight = 0;
            params.leftMargin = 0;
            if(button2 instanceof DTButton)
                ((DTButton)button2).setSizeChangedListener(null);
            button2.setLayoutParams(params);
            
            buttonHolder.setOrientation(LinearLayout.VERTICAL);
        }
        
        @SuppressWarnings("deprecation")
        public AlertDialog create()
        {
            // Each call builds a new dialog, so one builder can produce several dialogs that share
            // its list state.
            final AlertDialog dialog = new AlertDialog(context, R.style.Dialog);
            LayoutInflater inflater = LayoutInflater.from(context);
            
            // Inflating with no parent means the root's layout parameters only take effect once
            // the view is placed by setContentView below.
            View layout = inflater.inflate(layoutId, null);
            
            if(separatorColor != 0) 
            {
                View separator = layout.findViewById(R.id.dialog_separator);
                if(separator != null)
                    separator.setBackgroundColor(separatorColor);
            }

            dialog.setContentView(layout);
            
            TextView titleTextView = (TextView)layout.findViewById(R.id.title);
            ImageView imageView = (ImageView)layout.findViewById(R.id.icon);
            if(imageView != null)
            {
                if(icon != null)
                {
                    ViewGroup.MarginLayoutParams imageParams = (ViewGroup.MarginLayoutParams)imageView.getLayoutParams();
                    int iconHeight = icon.getIntrinsicHeight();
                    // Example: slot height 48, icon height 32, title left margin 16 give topMargin
                    // (48-32)/2 = 8, leftMargin 8, rightMargin -8 and height 32+16 = 48. The
                    // negative right margin cancels the left shift so the title does not move.
                    if(iconHeight < imageParams.height && layoutId == R.layout.info_dialog)
                    {
                        ViewGroup.MarginLayoutParams titleParams = (ViewGroup.MarginLayoutParams)titleTextView.getLayoutParams();
                        imageParams.topMargin = (imageParams.height - iconHeight) / 2;
                        imageParams.leftMargin = titleParams.leftMargin / 2;
                        imageParams.rightMargin = -imageParams.leftMargin;
                        imageParams.width = icon.getIntrinsicWidth();
                        imageParams.height = iconHeight + titleParams.leftMargin;
                        imageView.setLayoutParams(imageParams);
                    }
                    imageView.setImageDrawable(icon);
                    // Left gravity keeps the title next to the icon instead of centered.
                    titleTextView.setGravity(Gravity.LEFT);
                }
                else
                {
                    imageView.setVisibility(View.GONE);
                }
            }
            // A null title leaves the title view empty.
            titleTextView.setText(title);
            
            // stacks the buttons vertically once a button reports that its text does not fit side by side
            ViewHelpers.SizeChangedListener sizeListener = new ViewHelpers.SizeChangedListener() 
            {
				@Override
				public void onSizeChanged(View v, int w, int h, int oldW, int oldH)
				{
	                if(v instanceof DTButton)
	                {
	                    DTButton button1 = (DTButton)v;
	                    ViewParent vp = v.getParent();
	                    if(vp instanceof LinearLayout)
	                    {
	                        LinearLayout linearLayout = (LinearLayout) vp;
	                        if(linearLayout.getOrientation() == LinearLayout.VERTICAL)
	                            button1.setSizeChangedListener(null);
	                        else
	                        {
	                            DTButton positiveButton = (DTButton)linearLayout.findViewById(R.id.positive_button);
	                            DTButton negativeButton = (DTButton)linearLayout.findViewById(R.id.negative_button);
	                            if(positiveButton != null && positiveButton.getVisibility() == View.VISIBLE && 
	                                    negativeButton != null && negativeButton.getVisibility() == View.VISIBLE)
	                            {
	                                // Whichever button reports overflow stacks both, because a row
	                                // with one stacked button would be inconsistent.
	                                if(button1.isTextOverflowing())
	                                    stackButtonsVertically(linearLayout, positiveButton, negativeButton);
	                            }
	                            else
	                                button1.setSizeChangedListener(null);
	                        }
	                    }
	                    else
	                        button1.setSizeChangedListener(null);
	                }
				}        
            };
            
            if(cancelListener != null)
            {
                dialog.setOnCancelListener(cancelListener);
            }
            
            // Declared final because the validator's text watcher and the editor action listener
            // below capture it.
            final Button positiveButton = (Button)layout.findViewById(R.id.positive_button);
            if(positiveText != null)
            {
                // DTButtons get the overflow listener. Plain buttons instead get a FontFactory
                // typeface that keeps their current style.
                if(positiveButton instanceof DTButton)
                    ((DTButton) positiveButton).setSizeChangedListener(sizeListener);
                else
                    positiveButton.setTypeface(FontFactory.getTypeface(context, positiveButton.getTypeface().getStyle()));
                positiveButton.setText(positiveText);
                // The listener runs before dismiss, and a button with no listener still dismisses
                // the dialog.
                if(positiveListener != null)
                    positiveButton.setOnClickListener(new View.OnClickListener(){
                        public void onClick(View v) {
                            positiveListener.onClick(dialog, BUTTON_POSITIVE);
                            dialog.dismiss();                            
                        }});
                else
                    positiveButton.setOnClickListener(new View.OnClickListener(){
                        public void onClick(View v) {
                           dialog.dismiss();                            
                        }});                
            }
            else
                positiveButton.setVisibility(View.GONE);
            
            Button negativeButton = (Button)layout.findViewById(R.id.negative_button);
            if(negativeText != null)
            {
                if(negativeButton instanceof DTButton)
                    ((DTButton) negativeButton).setSizeChangedListener(sizeListener);
                else
                    negativeButton.setTypeface(FontFactory.getTypeface(context, negativeButton.getTypeface().getStyle()));
                 
                negativeButton.setText(negativeText);
                if(negativeListener != null)
                    negativeButton.setOnClickListener(new View.OnClickListener(){
                        public void onClick(View v) {
                            negativeListener.onClick(dialog, BUTTON_NEGATIVE);
                            dialog.dismiss();                            
                        }});
                else
                    negativeButton.setOnClickListener(new View.OnClickListener(){
                        public void onClick(View v) {
                           dialog.dismiss();                            
                        }});                                
            }
            else
                negativeButton.setVisibility(View.GONE);
            
            if(positiveText == null && negativeText == null)
            {
                View buttonHolder = layout.findViewById(R.id.button_holder);
                if(buttonHolder != null)
                    buttonHolder.setVisibility(View.GONE);
            }
            else
            {
                // Only reached when at least one button label is set.
                if(stackButtons)
                {
                    ViewParent buttonHolder = positiveButton.getParent();
                    if(buttonHolder instanceof LinearLayout)
                        stackButtonsVertically((LinearLayout) buttonHolder, positiveButton, negativeButton);
                }
            }
            // A custom view takes priority over a choice list; both replace whatever the layout
            // put in the content holder.
            if (customView == null && (itemListener != null || multiChoiceListener != null)) 
            {
                // content holder
                LinearLayout linearLayout = (LinearLayout) layout.findViewById(R.id.content);
                // remove everything from content holder and add listview
                linearLayout.removeAllViews();
                // Attaching to the content holder makes android.R.id.list findable from the layout
                // further down.
                inflater.inflate(R.layout.dialog_listview, linearLayout, true);
                DTListView listView = (DTListView) linearLayout.findViewById(android.R.id.list);
                // Choice mode follows which listener was set last, since each choice setter clears
                // the other.
                listView.setChoiceMode(multiChoiceListener != null ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
                listView.setShadowVisibility(true, false);
            } 
            else if (customView != null)
            {
                // content holder
                LinearLayout linearLayout = (LinearLayout) layout.findViewById(R.id.content);
                // remove everything from content holder and add custom view
                linearLayout.removeAllViews();
                // Match-parent width and wrap-content height so the custom view spans the dialog
                // without forcing its height.
                linearLayout.addView(customView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                
                
                // Input handling applies only when the custom view holds a ValidatedEditText with
                // id android.R.id.edit.
                final ValidatedEditText editText = (ValidatedEditText)customView.findViewById(android.R.id.edit);
                if(editText != null)
                {
                    // Gaining focus forces the soft keyboard visible for this dialog's window.
                    editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {              
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus){
                                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);  
                            }
                        }
                    });
                    // has input validator
                    if(inputValidator != null)
                    {
                        // The positive button stays disabled until the text first passes
                        // validation.
                        positiveButton.setEnabled(false);
                        // need to add textwatcher
                        editText.addTextChangedListener(new TextWatcher() {
                            
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }
                            
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }
                            
                            @Override
                            public void afterTextChanged(Editable s) {
                                // The whole text is re-validated after every edit, and the result
                                // enables or disables the positive button.
                                positiveButton.setEnabled(inputValidator.validate(s.toString()));
                            }
                        });
                    }
                    // This runs after the watcher is added, so preset text is validated at once
                    // and can enable the button. The cursor is placed at the end.
                    if(inputText != null) {
                        editText.setText(inputText);
                        editText.setSelection(inputText.length());
                    }
                }
                
                int fieldId;
                // Position j in EDIT_TEXT_IDS pairs with inputTexts[j] and with editorActionIndex.
                // The default index of -1 matches no field.
                for(int j=0;j<EDIT_TEXT_IDS.length;j++)
                {
                    fieldId = EDIT_TEXT_IDS[j];
                    ValidatedEditText editText2 = (ValidatedEditText)customView.findViewById(fieldId);
                    if(editText2 != null)
                    {
                        // A null inputTexts array, or a null entry, leaves the field's text
                        // unchanged.
                        String text = inputTexts == null ? null : inputTexts[j];
                        if(text != null) {
                            editText2.setText(text);
                            editText2.setSelection(text.length());
                        }
                        if(j == editorActionIndex)
                        {
                            editText2.setOnEditorActionListener(
                                    new TextView.OnEditorActionListener() {
                                        @Override
                                        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                                            // Either a hardware Enter key event or the IME Done
                                            // action clicks the positive button, which runs its
                                            // listener and dismisses. Returning true consumes the
                                            // action; anything else falls through to the default
                                            // handling.
                                            if (((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                                            || (actionId == EditorInfo.IME_ACTION_DONE)) && positiveButton != null) {
                                                    positiveButton.performClick();
                                                return true;
                                            }
                                            return false;
                                        }
                                    });
                        }
                    }
                }
            }
            
            // Layouts without a message view silently ignore the message.
            if(message != null)
            {
            	TextView textView = (TextView) layout.findViewById(R.id.message);
            	if (textView != null) {
	                textView.setText(message);
	                // Spanned text gets LinkMovementMethod so links inside it respond to taps.
	                if(message instanceof Spanned)
	                	textView.setMovementMethod(LinkMovementMethod.getInstance());
	                if(lineSpacing != 0.0f) {
	                    textView.setLineSpacing(0, lineSpacing);
	                }
            	}
            }
            
            // The list is wired whenever items or an adapter exist, even with no listener. It
            // needs an android.R.id.list view, taken from dialog_listview or from the layout
            // itself.
            if(items != null || adapter != null)
            {
                ListView listView = (ListView) layout.findViewById(android.R.id.list);
                Log.d("DTAlertDialog", "==================");
                Log.d("DTAlertDialog", "LayoutId: "+ layoutId);
                Log.d("DTAlertDialog", "LayoutId: "+ layout.getId());
                listView.setOnItemClickListener(new ItemClickListener(dialog));
                // A caller's adapter takes priority; otherwise ChoiceAdapter renders the builder's
                // items.
                listView.setAdapter(adapter != null ? adapter : new ChoiceAdapter());
            }
            
            return dialog;
        }
        
        /**
         * Selecting a row does not dismiss the dialog; only the buttons do.
         */
        private class ItemClickListener implements AdapterView.OnItemClickListener
        {
            Dialog dialog = null;
            
            public ItemClickListener(Dialog dialog)
            {
                this.dialog = dialog;
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // Multi choice toggles the row's entry in checkedItems, redraws so the checkboxes
                // follow, and then reports the new state. The cast means the list's adapter must
                // be a BaseAdapter.
                if (multiChoice) {
                    if (checkedItems != null) {
                        checkedItems[index] = !checkedItems[index];
                    }
                    ((BaseAdapter)parent.getAdapter()).notifyDataSetInvalidated();
                    if (multiChoiceListener != null) {
                        multiChoiceListener.onClick(dialog, index, 
                                checkedItems != null ? checkedItems[index] : false);
                    }
                } else {
                    // Single choice records the row so the redraw moves the checked radio to it,
                    // then reports only the index.
                    selectedIndex = index;
                    ((BaseAdapter)parent.getAdapter()).notifyDataSetInvalidated();

                    if (itemListener != null) {
                        itemListener.onClick(dialog, index);
                    }
                }
                                
            }
        }
        
        /**
         * Renders the builder's items and reads selectedIndex, checkedItems and multiChoice at
         * draw time, so a redraw after a click shows the new state.
         */
        private class ChoiceAdapter extends BaseAdapter
        {
        
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {                
                return items.get(position).getKey();
            }

            @Override
            public long getItemId(int position) {
                return items.get(position).getValue();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    // The layout is chosen only when a row is inflated; reused views keep the
                    // layout they were made with.
                    int layout = multiChoice ? R.layout.choice_item : R.layout.choice_item_radio;
                    LayoutInflater inflater = LayoutInflater.from(context);
                    view = inflater.inflate(layout, null);
                }
                TextView itemName = (TextView) view.findViewById(R.id.item_name);
                itemName.setText(items.get(position).getKey());
                CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
                if (multiChoice) {
                    if (checkbox != null && checkedItems != null) {
                        checkbox.setChecked(checkedItems[position]);
                    }
                } else {
                    if (checkbox != null) {
                        checkbox.setChecked(position == selectedIndex);
                    }
                }
                // This branch uses the checkbox without a null check, so both row layouts are
                // expected to contain R.id.checkbox.
                if (!checkboxVisible) {
                    checkbox.setVisibility(View.GONE);
                    itemName.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                } else {
                    checkbox.setVisibility(View.VISIBLE);
                    itemName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                }
                ImageView icon = (ImageView) view.findViewById(R.id.item_icon);
                if (icon != null) {
                    if (itemIcons == null) {
                        icon.setVisibility(View.GONE);
                    } else {
                        icon.setVisibility(View.VISIBLE);
                        // Rows use itemIcons by position, so a shorter icon list fails on later
                        // rows.
                        icon.setImageResource(itemIcons.get(position));
                    }
                }
                // extra space above the first and below the last item
                View topSpace = view.findViewById(R.id.top_space);
                View bottomSpace = view.findViewById(R.id.bottom_space);
                // With a single row, both flags are true and that row shows both spaces.
                boolean first = (position == 0);
                boolean last = (position == getCount()-1);
                if (topSpace != null) {
                    topSpace.setVisibility((first) ? View.VISIBLE : View.GONE);
                }
                if (bottomSpace != null) {
                    bottomSpace.setVisibility((last) ? View.VISIBLE : View.GONE);
                }
                
                return view;
            }
            
        }
    }
    /**
     * Theme is the dialog style resource; create() passes R.style.Dialog.
     */
    public AlertDialog(Context context, int theme) 
    {
        super(context, theme);
    }
    
    /**
     * The window exists only after super.show(), so the resize comes second. In landscape the
     * width becomes the screen's shorter side; for example a 1920x1080 display gives a 1080-wide
     * dialog with wrap-content height.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void show()
    {
        super.show();
        if(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            Window window = getWindow();
            Display display = window.getWindowManager().getDefaultDisplay();
            window.setLayout(Math.min(display.getWidth(), display.getHeight()), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
    
    
    /**
     * Delegates to Dialog.dismiss, which the button listeners call after their callbacks.
     */
    @Override
    public void dismiss()
    {
        super.dismiss();
    }
    
    /**
     * Ids of additional edit fields that create() looks up in a custom view. A field's position
     * here is the index used for inputTexts and editorActionIndex.
     */
    public static final int[] EDIT_TEXT_IDS = new int[]{};
    
    /**
     * Called with the full text after each change; returning true enables the positive button.
     */
    public static interface InputValidator
    {
        public boolean validate(String input);
    }
}
