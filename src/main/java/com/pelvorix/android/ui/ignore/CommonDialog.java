/*
 * Builds a themed, title-less dialog whose body is inflated from one shared layout, and lets
 * callers fill it with a title, a message, a custom content view, a single-choice list and either
 * one button or a confirm/cancel pair. The constructor runs initLayout, so every view lookup below
 * can assume the root layout, the content container and the hidden progress bar already exist.
 * Content views go into a FrameLayout container at index 0, beneath the progress bar.
 * ChoiceAdapter renders list rows and reads the dialog's showRadio and itemsEnabled flags on every
 * bind. Builder wraps one eagerly created instance and forwards each call to it at once.
 */
package com.pelvorix.android.ui.ignore;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelvorix.android.R;
import com.pelvorix.android.esclass.MaxWidthLinearLayout;
import com.pelvorix.android.util.DensityUtil;
import com.pelvorix.android.util.DeviceUtil;
import com.pelvorix.android.SdkVersion;

/**
 * Errors raised by show and dismiss are swallowed, so callers never see an exception from either.
 */
public class CommonDialog extends Dialog {
	/**
	 * Used for inflation, resources and dimension conversion, and kept protected so subclasses use
	 * the same context.
	 */
	protected Context context;
	private TextView messageView;
	private ProgressBar progressBar;

	private MaxWidthLinearLayout rootLayout;
	private FrameLayout contentContainer;
	/**
	 * Holds the last view passed to setContentView; show() treats null as "message only".
	 */
	protected View contentView;

	private DialogInterface.OnClickListener itemListener;
	/**
	 * Shared by setSingleButton and setConfirmButton, whose click handlers read this field at
	 * click time, so the later of the two calls decides what either button invokes.
	 */
	private DialogInterface.OnClickListener confirmListener;
	private DialogInterface.OnClickListener cancelListener;

	Button confirmButton; // confirm button
	Button cancelButton; // cancel button
	ListView listView;

	/**
	 * item enabled?
	 */
	public boolean itemsEnabled = true;

	private boolean dismissed = false;

	public CommonDialog(Context context) {
		this(context, R.style.common_alert_dialog);
	}

	/**
	 * Subclasses pass their own theme here, and all layout setup happens before any subclass
	 * constructor body runs.
	 */
	protected CommonDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;

		initLayout();
	}

	/**
	 * Defaults to true in initLayout; ChoiceAdapter reads it at bind time to show or hide each
	 * row's radio button.
	 */
	private boolean showRadio;

	/**
	 * load common dialog layout
	 * 
	 */
	private void initLayout() {
		this.showRadio = true;
		this.rootLayout = (MaxWidthLinearLayout) LayoutInflater.from(context).inflate(
				R.layout.common_alert_dialog, null);
		messageView = rootLayout.findViewById(android.R.id.message);
		LinearLayout layout = (LinearLayout) rootLayout
				.findViewById(R.id.background_common_dialog);
		Rect padding = new Rect(layout.getPaddingLeft(), layout.getPaddingTop(),
				layout.getPaddingRight(), layout.getPaddingBottom());
		layout.setPadding(padding.left, padding.top, padding.right, padding.bottom);
		// Must run before the content is set a few lines below, as Android rejects window features
		// requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		boolean isTablet = DeviceUtil.isTablet(context);
		boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// On ICE_CREAM_SANDWICH and later the root's width cap is the screen width for tablets or
		// portrait, and the screen height otherwise, which is the shorter side in landscape.
		if (SdkVersion.getSdkLevel() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (isTablet || isPortrait) {
				if (isTablet) {// tablet
					rootLayout.setMaxWidth(context.getResources().getDisplayMetrics().widthPixels);
				} else {// portrait
					rootLayout.setMaxWidth(context.getResources().getDisplayMetrics().widthPixels);
				}
			} else {
				rootLayout.setMaxWidth(context.getResources().getDisplayMetrics().heightPixels);
			}
		}
		// Calls the superclass directly because this class's own setContentView overrides put
		// views inside contentContainer instead of making them the window content.
		super.setContentView(rootLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		contentContainer = (FrameLayout) rootLayout
				.findViewById(R.id.content_container_common_dialog);

		// Added before any content; later content goes in at index 0, so the bar stays the last
		// child and draws over it when made visible.
		progressBar = new ProgressBar(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		contentContainer.addView(progressBar, params);
		progressBar.setVisibility(View.INVISIBLE);
	}

	protected String getString(int resId) {
		return context.getString(resId);
	}

	/**
	 * A null message hides the view entirely (GONE), so it takes no space in the layout.
	 */
	public void setMessage(CharSequence message) {
		if (message != null) {
			messageView.setText(message);
			messageView.setVisibility(View.VISIBLE);
		} else {
			messageView.setVisibility(View.GONE);
		}
	}

	/**
	 * set single button for dialog
	 * 
	 * @param str
	 *            text of button
	 * @param listener
	 *            click listener
	 */
	public void setSingleButton(CharSequence str, DialogInterface.OnClickListener listener) {
		(rootLayout.findViewById(R.id.group_common_dialog_2)).setVisibility(View.GONE);
		(rootLayout.findViewById(R.id.group_common_dialog_3)).setVisibility(View.GONE);
		// Hides the two-button group (2) and group 3 so that only the single-button group is
		// visible.
		LinearLayout ll = rootLayout.findViewById(R.id.group_common_dialog_1);
		ll.setVisibility(View.VISIBLE);
		Button button = ll.findViewById(R.id.button_common_dialog_11);
		button.setBackgroundResource(R.drawable.popupbox_button_cancel_single_selector);
		button.setText(str);

		// With no listener the button just dismisses; with one, dismissal is left to the listener.
		if (listener == null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		} else {
			this.confirmListener = listener;
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmListener.onClick(CommonDialog.this, DialogInterface.BUTTON_POSITIVE);
				}
			});
		}
	}

	public void setShowRadio(boolean show) {
		this.showRadio = show;
	}

	/**
	 * Does nothing when items is null. When icons is non-null it is indexed by row position, so it
	 * must be at least as long as items. selectedItem is the initially checked row; an index
	 * outside the items checks none. Each call builds a new ListView and adds it at index 0 of the
	 * container.
	 */
	public void setChoiceItems(Drawable[] icons, CharSequence[] items, int selectedItem,
			DialogInterface.OnClickListener onclickListener) {
		if (items != null) {
			this.itemListener = onclickListener;
			listView = new ListView(context);
			listView.setSelector(R.drawable.popupbox_listview_selector);
			this.choiceAdapter = new ChoiceAdapter(context, icons, items, selectedItem);
			listView.setDivider(context.getResources().getDrawable(R.drawable.toolbar_search_sp));
			listView.setFocusable(true);
			// A cache color hint of 0 is transparent, so the list draws over the dialog background
			// while scrolling.
			listView.setCacheColorHint(0);
			AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Moves the check mark to the tapped row and rebinds before reporting, passing
					// the row position as the listener's "which" argument.
					ChoiceAdapter adapter = (ChoiceAdapter) parent.getAdapter();
					adapter.setSelected(position);
					adapter.notifyDataSetChanged();
					CommonDialog.this.itemListener.onClick(CommonDialog.this, position);
				}
			};
			listView.setOnItemClickListener(clickListener);

			listView.setAdapter(choiceAdapter);

			this.setContentView(listView);
		}
	}

	public void setChoiceItems(CharSequence[] items, int selectedItem,
			DialogInterface.OnClickListener onclickListener) {

		setChoiceItems(null, items, selectedItem, onclickListener);
	}

	/**
	 * set confirm button for dialog
	 * 
	 * @param str
	 *            text of button
	 * @param listener
	 *            click listener
	 */
	public Button setConfirmButton(CharSequence str, DialogInterface.OnClickListener listener) {
		(rootLayout.findViewById(R.id.group_common_dialog_3)).setVisibility(View.GONE);
		LinearLayout ll = rootLayout.findViewById(R.id.group_common_dialog_2);
		ll.setVisibility(View.VISIBLE);
		// The button is looked up only on the first call, and later calls just change its text and
		// listener. Above GINGERBREAD_MR1 confirm takes the right slot (22), otherwise the left
		// one (21).
		if (confirmButton == null) {
			if (SdkVersion.getSdkLevel() > Build.VERSION_CODES.GINGERBREAD_MR1) {
				confirmButton = ll.findViewById(R.id.button_common_dialog_22);
				confirmButton.setBackgroundResource(R.drawable.popupbox_button_confirm_right_selector);
			} else {
				confirmButton = ll.findViewById(R.id.button_common_dialog_21);
				confirmButton.setBackgroundResource(R.drawable.popupbox_button_confirm_left_selector);
			}
		}
		confirmButton.setText(str);
		this.confirmListener = listener;
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmListener.onClick(CommonDialog.this, DialogInterface.BUTTON_POSITIVE);
			}
		});

		return confirmButton;
	}

	public Button getConfirmButton() {
		return confirmButton;
	}

	/**
	 * set cancel button for dialog
	 * 
	 * @param str
	 *            text of button
	 * @param listener
	 *            click listener
	 */
	public Button setCancelButton(CharSequence str, DialogInterface.OnClickListener listener) {
		(rootLayout.findViewById(R.id.group_common_dialog_3)).setVisibility(View.GONE);
		LinearLayout ll = rootLayout.findViewById(R.id.group_common_dialog_2);
		ll.setVisibility(View.VISIBLE);
		// Mirrors setConfirmButton: above GINGERBREAD_MR1 cancel takes the left slot (21),
		// otherwise the right (22), so the two never share a slot.
		if (cancelButton == null) {
			if (SdkVersion.getSdkLevel() > Build.VERSION_CODES.GINGERBREAD_MR1) {
				cancelButton = ll.findViewById(R.id.button_common_dialog_21);
				cancelButton.setBackgroundResource(R.drawable.popupbox_button_cancel_left_selector);
			} else {
				cancelButton = ll.findViewById(R.id.button_common_dialog_22);
				cancelButton.setBackgroundResource(R.drawable.popupbox_button_cancel_right_selector);
			}
		}
		cancelButton.setText(str);

		// As in setSingleButton, a null listener means "just dismiss", while a non-null one must
		// dismiss on its own.
		if (listener == null) {
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		} else {
			this.cancelListener = listener;
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelListener.onClick(CommonDialog.this, DialogInterface.BUTTON_NEGATIVE);
				}
			});
		}
		return cancelButton;
	}

	@Override
	public void dismiss() {
		// The flag is set before super.dismiss(), so it is true even if the superclass call throws
		// and the exception is swallowed.
		try {
			dismissed = true;
			super.dismiss();
		} catch (Exception e) {
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		this.setContentView(LayoutInflater.from(context).inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		this.contentView = view;
		// Adds a 1 dp top gap above the content; the variant taking LayoutParams below leaves the
		// padding unchanged.
		contentContainer.setPadding(0, DensityUtil.dipToPx(context, 1.0F), 0, 0);
		contentContainer.addView(contentView, 0);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		this.contentView = view;
		contentContainer.addView(contentView, 0, params);
	}

	@Override
	public void setTitle(int titleId) {
		setTitle(context.getResources().getString(titleId));
	}

	@Override
	public void setTitle(CharSequence title) {
		// Writes into the layout's own title view, since the window title feature is turned off in
		// initLayout.
		TextView tv = rootLayout.findViewById(R.id.title_common_dialog);
		tv.setText(title);
	}

	ChoiceAdapter choiceAdapter;

	/**
	 * Rows come from item_common_dialog_choice; a non-null convertView is rebound in place, so
	 * every bind resets icon, text, radio and enabled styling.
	 */
	private class ChoiceAdapter extends BaseAdapter {
		private CharSequence[] items;
		private Context context;
		private int selectedItem;
		private Drawable[] icons;

		public ChoiceAdapter(Context context, Drawable[] icons, CharSequence[] items,
				int selectedItem) {
			this.context = context;
			this.icons = icons;
			this.items = items;
			this.selectedItem = selectedItem;
		}

		public void setSelected(int newSelectedItem) {
			selectedItem = newSelectedItem;
		}

		@Override
		public int getCount() {
			// A null items array yields an empty list rather than an exception.
			return items == null ? 0 : items.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_common_dialog_choice, null);
			}
			ImageView imageView = convertView.findViewById(R.id.common_dialog_item_icon);
			// A null icons array hides the icon view on each row; otherwise the drawable at the
			// same position is shown.
			if (icons == null) {
				imageView.setVisibility(View.GONE);
			} else {
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageDrawable(icons[position]);
			}
			TextView textView = convertView.findViewById(R.id.common_dialog_item_text);
			textView.setText(items[position]);
			RadioButton radio = (RadioButton) convertView
					.findViewById(R.id.common_dialog_item_radio);
			// Set on every bind, so a recycled row follows the current showRadio.
			radio.setVisibility(showRadio ? View.VISIBLE : View.GONE);
			// Only the row whose position equals selectedItem is checked, so exactly one or none
			// shows as checked.
			radio.setChecked(selectedItem == position);
			// Enabled rows use full alpha (255) and the themed text color; disabled rows use half
			// alpha (128) and a fixed opaque color.
			if (itemsEnabled) {
				imageView.setAlpha(255);
				textView.setTextColor(CommonDialog.this.context.getResources().getColor(
						R.color.popupbox_content_text));
			} else {
				imageView.setAlpha(128);
				textView.setTextColor(0xFF888888);

			}
			return convertView;
		}

	}

	@Override
	public void show() {
		try {
			// A visible message with no content view gets a 120 dp minimum height, so a short
			// message still yields a dialog of reasonable size.
			if (messageView.getVisibility() == View.VISIBLE && contentView == null) {
				messageView.setMinHeight(DensityUtil.dipToPx(context, 120.0F));
			}
			super.show();
		} catch (Exception e) {
		}
	}

	/**
	 * The dialog is created in the constructor and each setter applies to it at once, so create()
	 * and show() return that same instance.
	 */
	public static class Builder {
		private CommonDialog dialog;
		private Context context;

		public Builder(Context context) {
			this.context = context;
			this.dialog = new CommonDialog(this.context);
		}

		public Builder setTitle(int resId) {
			dialog.setTitle(resId);
			return this;
		}

		public Builder setTitle(CharSequence str) {
			dialog.setTitle(str);
			return this;
		}

		public Builder setMessage(CharSequence message) {
			dialog.setMessage(message);
			return this;
		}

		/**
		 * Resolves the string id through the Builder's context before forwarding, since the
		 * dialog's setters take text.
		 */
		public Builder setConfirmButton(int textId, DialogInterface.OnClickListener listener) {
			String text = context.getResources().getString(textId);
			dialog.setConfirmButton(text, listener);
			return this;
		}

		public Builder setCancelButton(int textId, DialogInterface.OnClickListener listener) {
			String text = context.getResources().getString(textId);
			dialog.setCancelButton(text, listener);
			return this;
		}

		public Builder setSingleButton(int textId, DialogInterface.OnClickListener listener) {
			String text = context.getResources().getString(textId);
			dialog.setSingleButton(text, listener);
			return this;
		}

		public Builder setContentView(View view) {
			dialog.setContentView(view);
			return this;
		}

		/**
		 * Returns the already configured dialog without showing it; calling this twice yields the
		 * same instance.
		 */
		public CommonDialog create() {
			return dialog;
		}

		public CommonDialog show() {
			dialog.show();
			return dialog;
		}
	}
}
