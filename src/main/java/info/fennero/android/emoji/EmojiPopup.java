/*
 * Builds an emoji keyboard in a popup window for one edit text: a row of category tabs plus
 * backspace above a grid of the chosen category's emoji. Tapping an emoji or backspace edits the
 * text first and then calls the matching listener. A global layout listener on the root view
 * measures the soft keyboard and keeps the popup and keyboard apart: the keyboard opening
 * dismisses the popup, while toggle hides the keyboard before showing it. Builder only collects
 * the root view and listeners, and build hands both to the constructor.
 */
package info.fennero.android.emoji;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.EmojiProvider;
import com.vanniktech.emoji.emoji.EmojiCategory;
import com.vanniktech.emoji.one.EmojiOneProvider;

import info.fennero.android.emoji.listeners.OnEmojiBackspaceClickListener;
import info.fennero.android.emoji.listeners.OnEmojiClickedListener;
import info.fennero.android.emoji.listeners.OnEmojiPopupDismissListener;
import info.fennero.android.emoji.listeners.OnEmojiPopupShownListener;
import info.fennero.android.emoji.listeners.OnSoftKeyboardCloseListener;
import info.fennero.android.emoji.listeners.OnSoftKeyboardOpenListener;
import info.fennero.android.emoji.model.Emoji;

/**
 * The emoji keyboard of an EmojiEditText: the EmojiOne set of com.vanniktech:emoji in a panel at the bottom of the
 * root view, one tab per category plus a backspace key. It opens at once (without waiting for a soft keyboard to
 * give it its height, as the library's own popup does) and closes when the soft keyboard comes back.
 */
public final class EmojiPopup {
	/**
	 * One provider per process; install is synchronized and checks for null so the static blocks
	 * of the emoji views and each constructor install it only once.
	 */
	private static EmojiProvider provider;
	private final View rootView;
	private final EmojiEditText editText;
	private final PopupWindow window;
	/**
	 * The builder itself is kept as the holder of listeners, and they are read when each event
	 * fires, so a setter called after build still takes effect.
	 */
	private final Builder listeners;
	/**
	 * The array the grid shows; a tab tap replaces it and tells the adapter to redraw.
	 */
	private com.vanniktech.emoji.emoji.Emoji[] shownEmojis;
	/**
	 * The last keyboard state seen, so the layout listener acts only when that state changes.
	 */
	private boolean keyboardOpen = false;

	static synchronized void install() {
		if (provider == null) {
			provider = new EmojiOneProvider();
			EmojiManager.install(provider);
		}
	}

	private EmojiPopup(Builder builder, EmojiEditText editText) {
		install();
		this.rootView = builder.rootView;
		this.editText = editText;
		this.listeners = builder;
		Context context = rootView.getContext();
		// 40 dp in pixels, rounded; at density 2 that is 80 px, used for cell width, tab height
		// and, divided by 8, a 10 px padding.
		final int size = dp(context, 40);

		final GridView grid = new GridView(context);
		grid.setColumnWidth(size);
		grid.setNumColumns(GridView.AUTO_FIT);
		final BaseAdapter adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return shownEmojis.length;
			}

			@Override
			public Object getItem(int position) {
				return shownEmojis[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView view = convertView != null ? (ImageView) convertView : new ImageView(parent.getContext());
				view.setLayoutParams(new GridView.LayoutParams(size, size));
				view.setPadding(size / 8, size / 8, size / 8, size / 8);
				view.setImageResource(shownEmojis[position].getResource());
				return view;
			}
		};
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				com.vanniktech.emoji.emoji.Emoji emoji = shownEmojis[position];
				// The emoji goes into the edit text before the listener hears of it, wrapped in
				// this package's own Emoji type.
				EmojiPopup.this.editText.input(emoji);
				if (listeners.clickListener != null) {
					listeners.clickListener.onEmojiClick(new Emoji(emoji));
				}
			}
		});

		LinearLayout tabs = new LinearLayout(context);
		final EmojiCategory[] categories = provider.getCategories();
		// The first category is shown until a tab is tapped.
		shownEmojis = categories[0].getEmojis();
		for (int i = 0; i < categories.length; i++) {
			final int index = i;
			ImageView tab = new ImageView(context);
			tab.setImageResource(categories[i].getIcon());
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shownEmojis = categories[index].getEmojis();
					adapter.notifyDataSetChanged();
				}
			});
			// Width 0 with weight 1 splits the row evenly, so with n categories each tab and the
			// backspace key get 1/(n+1) of the width.
			tabs.addView(tab, new LinearLayout.LayoutParams(0, size, 1.0F));
		}
		ImageView backspace = new ImageView(context);
		backspace.setImageResource(com.vanniktech.emoji.R.drawable.emoji_backspace);
		backspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EmojiPopup.this.editText.backspace();
				if (listeners.backspaceListener != null) {
					listeners.backspaceListener.onEmojiBackspaceClick(v);
				}
			}
		});
		tabs.addView(backspace, new LinearLayout.LayoutParams(0, size, 1.0F));
		grid.setAdapter(adapter);

		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.addView(tabs);
		panel.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
		// The panel is a fixed 250 dp tall and as wide as the screen, whatever height the keyboard
		// had.
		window = new PopupWindow(panel, ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 250));
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		// The window does not take part in input method handling, so it can sit where a soft
		// keyboard would be.
		window.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (listeners.dismissListener != null) {
					listeners.dismissListener.onEmojiPopupDismiss();
				}
			}
		});

		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect visible = new Rect();
				rootView.getWindowVisibleDisplayFrame(visible);
				// The keyboard height is what the visible frame leaves uncovered at the bottom;
				// with a 1920 px root and a frame ending at 1100, that is 820 px.
				int keyboardHeight = rootView.getRootView().getHeight() - visible.bottom;
				// Anything over 100 dp counts as a keyboard (200 px at density 2), so short bottom
				// bars are not mistaken for one.
				boolean open = keyboardHeight > dp(rootView.getContext(), 100);
				if (open == keyboardOpen) {
					return;
				}
				keyboardOpen = open;
				if (open) {
					// An opening keyboard always closes the popup, so the two never show together.
					window.dismiss();
					if (listeners.keyboardOpenListener != null) {
						listeners.keyboardOpenListener.onKeyboardOpen(keyboardHeight);
					}
				} else if (!window.isShowing() && listeners.keyboardCloseListener != null) {
					listeners.keyboardCloseListener.onKeyboardClose();
				}
			}
		});
	}

	private static int dp(Context context, float value) {
		return Math.round(value * context.getResources().getDisplayMetrics().density);
	}

	public void toggle() {
		if (window.isShowing()) {
			dismiss();
			return;
		}
		InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden first so the popup takes its place at the bottom of the root
		// view.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		window.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
		if (listeners.shownListener != null) {
			listeners.shownListener.onEmojiPopupShown();
		}
	}

	public void dismiss() {
		window.dismiss();
	}

	public static final class Builder {
		private final View rootView;
		private OnEmojiBackspaceClickListener backspaceListener;
		private OnEmojiClickedListener clickListener;
		private OnEmojiPopupShownListener shownListener;
		private OnSoftKeyboardOpenListener keyboardOpenListener;
		private OnEmojiPopupDismissListener dismissListener;
		private OnSoftKeyboardCloseListener keyboardCloseListener;

		private Builder(View rootView) {
			this.rootView = rootView;
		}

		public static Builder fromRootView(View rootView) {
			return new Builder(rootView);
		}

		public Builder setOnEmojiBackspaceClickListener(OnEmojiBackspaceClickListener listener) {
			backspaceListener = listener;
			return this;
		}

		public Builder setOnEmojiClickedListener(OnEmojiClickedListener listener) {
			clickListener = listener;
			return this;
		}

		public Builder setOnEmojiPopupShownListener(OnEmojiPopupShownListener listener) {
			shownListener = listener;
			return this;
		}

		public Builder setOnSoftKeyboardOpenListener(OnSoftKeyboardOpenListener listener) {
			keyboardOpenListener = listener;
			return this;
		}

		public Builder setOnEmojiPopupDismissListener(OnEmojiPopupDismissListener listener) {
			dismissListener = listener;
			return this;
		}

		public Builder setOnSoftKeyboardCloseListener(OnSoftKeyboardCloseListener listener) {
			keyboardCloseListener = listener;
			return this;
		}

		public EmojiPopup build(EmojiEditText editText) {
			return new EmojiPopup(this, editText);
		}
	}
}
