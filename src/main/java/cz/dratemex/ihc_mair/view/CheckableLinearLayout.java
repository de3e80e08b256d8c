/*
 * Lets a row layout act as Checkable, e.g. in a choice-mode list, by passing the checked state
 * through to a child CheckedTextView with the id android.R.id.text1.
 */
package cz.dratemex.ihc_mair.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements Checkable {

    private CheckedTextView mText;

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean b) {
        mText.setChecked(b);
    }

    @Override
    public boolean isChecked() {
        return mText.isChecked();
    }

    @Override
    public void toggle() {
        mText.toggle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // mText is found only here, so the layout must contain that child and the Checkable
        // methods must not run before inflation finishes.
        mText = (CheckedTextView) findViewById(android.R.id.text1);
    }
}
