/*
 * Loads the typeface from the app's font assets according to the font_style attribute. It can also
 * render text whose plain runs are separated by color resource names in angle brackets.
 * setHtmlText stores that markup; updateText splits it, resolves each named color and rebuilds it
 * as HTML font tags, which Html.fromHtml turns into colored spans.
 */
package com.zalrafen.phone.ride.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;

import com.zalrafen.phone.ride.R;

import java.util.ArrayList;
import java.util.List;

public class CustomTextView extends AppCompatTextView {
	
	public String htmlText;
	
	public static final int AVENIR_BOLD = 0;
	public static final int AVENIR_REGULAR = 1;
	public static final int OPENSANS_BOLD = 2;
	public static final int OPENSANS_REGULAR = 3;
	public static final int OPENSANS_SEMIBOLD = 4;
	
	/**
	 * One run of text with the ARGB color to paint it.
	 */
	private static class TextWithColor {
		public TextWithColor(String text, int color) {
			this.text = text;
			this.color = color;
		}
		
		public String text;
		public int color;
		
		/**
		 * Drops the alpha byte. For example, 0xFF3366CC gives "#3366CC", and -1 gives "#FFFFFF".
		 */
		public String getColorHex() {
			return String.format("#%06X", (0xFFFFFF & color));
		}
	}
	
	public CustomTextView(Context context) {
		super(context, null, android.R.attr.textViewStyle);
		init(context, null);
	}
	
	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.textViewStyle);
		init(context, attrs);
	}
	
	public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}
	
	/**
	 * At runtime the color is looked up by resource name in the app package. In the layout editor
	 * only the six names listed resolve; any other name falls through to -1, which renders as
	 * white.
	 */
	private int getColorFromName(String name) {
		if (!isInEditMode()) {
			return getContext().getResources().getColor(getResources().getIdentifier(name, "color", getContext().getPackageName()));
		} else {
			switch (name) {
				case "phoneBlack":
					return getResources().getColor(R.color.phoneBlack);
				case "phoneGray":
					return getResources().getColor(R.color.phoneGray);
				case "phoneBlue":
					return getResources().getColor(R.color.phoneBlue);
				case "phoneRed":
					return getResources().getColor(R.color.phoneRed);
				case "phoneOrange":
					return getResources().getColor(R.color.phoneOrange);
				case "evsGreen":
					return getResources().getColor(R.color.evsGreen);
			}
		}
		return -1;
	}
	
	/**
	 * With null attrs the defaults apply, so the font is OpenSans regular. The typeface is created
	 * from assets/fonts again for every view.
	 */
	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs,
				R.styleable.CustomTextView,
				0, 0);
		
		int style = OPENSANS_REGULAR;
		
		try {
			style = a.getInt(R.styleable.CustomTextView_font_style, OPENSANS_REGULAR);
		} finally {
			a.recycle();
		}
		
		String fontName = getFontName(style);
		Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
		setTypeface(myTypeface);
	}
	
	/**
	 * Unknown styles fall back to OpenSans regular through one recursive call.
	 */
	private String getFontName(int style) {
		switch (style) {
			case AVENIR_REGULAR:
				return "AvenirNextLTPro-Regular.otf";
			case AVENIR_BOLD:
				return "AvenirNextLTPro-Bold.otf";
			case OPENSANS_BOLD:
				return "OpenSans-Bold.ttf";
			case OPENSANS_REGULAR:
				return "OpenSans-Regular.ttf";
			case OPENSANS_SEMIBOLD:
				return "OpenSans-Semibold.ttf";
			default:
				return getFontName(OPENSANS_REGULAR);
		}
	}
	
	private void updateText() {
		if (htmlText == null) {
			return;
		}
		// For example, "Hi <phoneRed>now" splits into ["Hi ", "phoneRed", "now"]. Entry 0 uses the
		// current text color; each odd entry names the color for the entry after it.
		String[] delim = htmlText.split("[<>]");
		List<TextWithColor> colorStrings = new ArrayList<>();
		if (delim.length > 0) {
			for (int i = 0; i < delim.length; i++) {
				if (i == 0) {
					colorStrings.add(new TextWithColor(delim[i], getCurrentTextColor()));
				} else if (i >= 1 && i % 2 == 1) {
					String colorName = delim[i];
					int color = getColorFromName(colorName);
					colorStrings.add(new TextWithColor(delim[i + 1], color));
				}
			}
		}
		String ret = "";
		for (TextWithColor s : colorStrings) {
			ret += "<font color=\"" + s.getColorHex() + "\">" + s.text + "</font>";
		}
		Spanned spanned;
		// Html.fromHtml collapses raw newlines, so they are turned into <br/> first.
		spanned = Html.fromHtml(ret.replaceAll("\n", "<br/>"));
		setText(spanned);
	}
	
	public void setHtmlText(int resId) {
		String sourceText = getContext().getResources().getString(resId);
		setHtmlText(sourceText);
	}
	
	public void setHtmlText(String htmlText) {
		this.htmlText = htmlText;
		updateText();
	}
	
}
