/*
 * Lays out up to size × size children, row by row, in a square grid centered in this view.
 * onMeasure picks the square's side, measures each cell's child to an exact share of that side,
 * and stores the side in mSquareDimensions. onLayout reads that stored side, so it depends on a
 * measure pass having run first. Child index y*size+x goes to row y, column x, and children past
 * size*size are neither measured nor placed.
 */
package cz.dratemex.ihc_mair.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cz.dratemex.ihc_mair.R;

/** The SquareGridLayout organizes its children into a square grid. */
public class SquareGridLayout extends ViewGroup {
	
    /**
     * Grid edge in cells. setSize keeps it at 1 or more, so the divisions by it never hit zero.
     */
    private int mSize = 1;
	/**
	 * Side of the square in pixels, padding excluded. It is left unclamped, so it is negative when
	 * the padding exceeds the space.
	 */
	private int mSquareDimensions;
	
    public SquareGridLayout(Context context) {
        super(context);
    }

	public SquareGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.SquareGridLayout);

        // Reads the size attribute, defaulting to 1. A value below 1 makes setSize throw during
        // inflation.
        setSize(a.getInt(R.styleable.SquareGridLayout_size, 1));
        a.recycle();
    }

	/** @param size number of rows and columns in the grid */
    public void setSize(int size) {
        if (size < 1)
            throw new IllegalArgumentException("size must be positive");

        // Only a real change calls requestLayout, since both cell sizes and placement derive from
        // mSize.
        if (mSize != size) {
            mSize = size;
            requestLayout();
        }
    }

    /**
     * The smaller of the measured dimensions is used as the minimum dimension
     * on both axes.  If neither dimension is constrained, throws an exception.
     *
     * @see android.view.ViewGroup#onMeasure(int, int)
     */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mw = MeasureSpec.getMode(widthMeasureSpec);
        int mh = MeasureSpec.getMode(heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int pw = getPaddingLeft() + getPaddingRight();
        int ph = getPaddingTop() + getPaddingBottom();
        int s;

        if (mw == MeasureSpec.UNSPECIFIED && mh == MeasureSpec.UNSPECIFIED)
            throw new IllegalArgumentException("Layout must be constrained on at least one axis");

        // With one axis unspecified, the other axis alone sets the side; otherwise the smaller
        // padded size wins. For example, width 300 with 20 px of padding and height 500 with none
        // give s = 280.
        if (mw == MeasureSpec.UNSPECIFIED)
            s = h - ph;
        else if (mh == MeasureSpec.UNSPECIFIED)
            s = w - pw;
        else
            s = (w - pw < h - ph) ? w - pw : h - ph;

        // Clamped copy, used only for the child specs, so a negative side never reaches
        // makeMeasureSpec.
        int sp = Math.max(s, 0);

        for (int y = 0; y < mSize; y++) {
            for (int x = 0; x < mSize; x++) {
                View child = getChildAt(y * mSize + x);

                if (child == null)
                    continue;

                // Adding the column or row index before dividing gives the remainder to the last
                // cells. With s = 280 and size 3, the widths are 93, 93 and 94, which match the
                // edges onLayout derives from s*x/size.
                measureChildWithMargins(child,
                        MeasureSpec.makeMeasureSpec((sp + x) / mSize, MeasureSpec.EXACTLY), 0,
                        MeasureSpec.makeMeasureSpec((sp + y) / mSize, MeasureSpec.EXACTLY), 0);
            }
        }

        // A non-exact axis wraps the square plus padding, while an exact axis keeps its size and
        // onLayout centers the square in it.
        if (mw != MeasureSpec.EXACTLY)
            w = s + pw;

        if (mh != MeasureSpec.EXACTLY)
            h = s + ph;

        setMeasuredDimension(w, h);
        mSquareDimensions = s;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new MarginLayoutParams(p);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int s = mSquareDimensions;

        int pl = getPaddingLeft();
        int pt = getPaddingTop();
        int pr = getPaddingRight();
        int pb = getPaddingBottom();

        // Half of each axis's unused space, added to the padding. For a width of 300 with 10 px of
        // padding per side and s = 200, slop is 40 and left is 50.
        int slop = (r - pr - l - pl - s) / 2;
        int left = pl + slop;
        slop = (b - pb - t - pt - s) / 2;
        int top = pt + slop;


        for (int y = 0; y < mSize; y++) {
            for (int x = 0; x < mSize; x++) {
                View child = getChildAt(y * mSize + x);
                if (child == null)
                    return;

                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

                // Neighbouring cells share each computed edge, and margins then shrink the child
                // inward from it.
                child.layout(
                        s * x / mSize + left + lp.leftMargin,
                        s * y / mSize + top + lp.topMargin,
                        s * (x + 1) / mSize + left - lp.rightMargin,
                        s * (y + 1) / mSize + top - lp.bottomMargin
                );
            }
        }
    }
}
