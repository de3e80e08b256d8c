/*
 * A TextView put into the selected state by every constructor, which TextView needs before marquee
 * ellipsizing will scroll the text.
 */
package cz.dratemex.ihc_mair.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A marquee TextView
 */
public class SYMarqueeTextView extends TextView {

	public SYMarqueeTextView(Context context) {
		super(context);
		enableMarquee();
	}

	public SYMarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSelected(true);
		enableMarquee();
	}

	public SYMarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		enableMarquee();
	}

	private void enableMarquee() {
		setSelected(true);
	}
}
