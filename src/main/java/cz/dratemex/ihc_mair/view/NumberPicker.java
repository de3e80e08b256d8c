/*
 * A picker for hours, minutes and seconds, built on an inflated layout with an up and a down arrow
 * for each column. A short tap changes one unit, and holding an arrow repeats the change every
 * TOUCH_TIME milliseconds through a Handler until the finger lifts. Each change is checked against
 * minSeconds and maxSeconds and clamped to the bound it would cross, then shown with two digits
 * and reported to the listener. maxSeconds starts at 0, so until setMaxSeconds is called every
 * increase is clamped back to zero.
 */
package cz.dratemex.ihc_mair.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dratemex.ihc_mair.R;

import java.text.DecimalFormat;

public class NumberPicker extends LinearLayout implements View.OnTouchListener {

    /**
     * In milliseconds: a press shorter than this counts as a tap, and it is also the repeat
     * interval while an arrow is held.
     */
    private static final int TOUCH_TIME = 200;

    private TextView etHour;
    private TextView etMinute;
    private TextView etSeconds;

    /**
     * Holds the press start time while pressed, and the press duration after release.
     */
    private long pressTime;
    /**
     * Id of the arrow being held, read by timeTick for each repeated step.
     */
    private int touchedId;

    private Handler mHandler;
    private boolean startPressed;
    /**
     * Cleared by setMaxSeconds when the range holds no full hour; setTime then leaves the hour
     * text as "--".
     */
    private boolean hasHours = true;

    private int hour, minute, second;
    /**
     * "#00" pads to at least two digits, e.g. 5 shows as "05".
     */
    private DecimalFormat nft;

    private int maxSeconds, minSeconds;

    private OnSecondsChangeListener mListener;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandler = new Handler();
        nft = new DecimalFormat("#00");
    }

    public void setOnSecondsChangeListener(OnSecondsChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        etHour = (TextView) findViewById(R.id.pickerHour);
        etMinute = (TextView) findViewById(R.id.pickerMinute);
        etSeconds = (TextView) findViewById(R.id.pickerSecond);
        findViewById(R.id.pickerHourTop).setOnTouchListener(this);
        findViewById(R.id.pickerHourBot).setOnTouchListener(this);
        findViewById(R.id.pickerMinuteTop).setOnTouchListener(this);
        findViewById(R.id.pickerMinuteBot).setOnTouchListener(this);
        findViewById(R.id.pickerSecondsTop).setOnTouchListener(this);
        findViewById(R.id.pickerSecondsBot).setOnTouchListener(this);
    }

    public void setMaxSeconds(int seconds) {
        maxSeconds = seconds;

        // Without a full hour in range the hour column is dimmed and disabled
        if (seconds / 3600 == 0) {
            // For example, a maximum of 3599 gives 3599 / 3600 = 0, while 3600 gives 1.
            hasHours = false;
            etHour.setText("--");
            // A zero-length animation from and to 0.3 alpha, with fill-after, keeps the views
            // dimmed; removing the touch listeners makes the hour arrows ignore touches.
            AlphaAnimation alpha = new AlphaAnimation(0.3f, 0.3f);
            alpha.setDuration(0);
            alpha.setFillAfter(true);
            etHour.startAnimation(alpha);
            View v = findViewById(R.id.pickerHourTop);
            v.setOnTouchListener(null);
            v.startAnimation(alpha);
            v = findViewById(R.id.pickerHourBot);
            v.setOnTouchListener(null);
            alpha.setDuration(0);
            alpha.setFillAfter(true);
            v.startAnimation(alpha);
        }
    }

    public void setMinSeconds(int seconds) {
        minSeconds = seconds;
        // Clamps the current time at once if it now falls below the minimum.
        testMaxMin(hour, minute, second);
    }

    public int getSeconds() {
        // Total in seconds, e.g. 1 h 2 min 5 s gives 3725.
        return hour * 3600 + minute * 60 + second;
    }

    public int getMinutes(){
        return hour * 60 + minute;
    }

    private void setTime() {
        if (hasHours) {
            etHour.setText(nft.format(hour));
        }
        etMinute.setText(nft.format(minute));
        etSeconds.setText(nft.format(second));
        if (mListener != null) {
            mListener.onSecondsChange(hour, minute, second);
        }
    }

    /**
     * Takes a candidate time. If it is above maxSeconds or below minSeconds, the fields are set to
     * that bound, shown, and true is returned; otherwise nothing changes and false is returned.
     * E.g. maxSeconds 5430 gives 1 h, (5430 - 3600) / 60 = 30 min and 5430 % 60 = 30 s.
     */
    private boolean testMaxMin(int hour, int minute, int second) {
        boolean outOfRange = true;
        if ((hour * 3600) + (minute * 60) + second > maxSeconds) {
            this.hour = maxSeconds / 3600;
            this.minute = (maxSeconds - this.hour * 3600) / 60;
            this.second = maxSeconds % 60;
            setTime();
        } else if (((hour * 3600) + (minute * 60) + second) < minSeconds) {
            this.hour = minSeconds / 3600;
            this.minute = (minSeconds - this.hour * 3600) / 60;
            this.second = minSeconds % 60;
            setTime();
        } else {
            outOfRange = false;
        }
        return outOfRange;
    }

    @Override
    public boolean onTouch(final View v, MotionEvent motionEvent) {
        // A disabled picker still consumes touches, so views underneath do not get them.
        if (!isEnabled()) {
            return true;
        }
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // MOVE events keep arriving during a press; the flag lets only the first event
                // start the timer and schedule the repeat.
                if (!startPressed){
                    touchedId = v.getId();
                    pressTime = System.currentTimeMillis();
                    startPressed = true;
                    mHandler.postDelayed(timeTick, TOUCH_TIME);
                    // The arrow image swap is posted, so it runs after the current touch handling.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            switch (v.getId()){
                                case R.id.pickerHourTop:
                                case R.id.pickerMinuteTop:
                                case R.id.pickerSecondsTop:
                                    ((ImageButton)v).setImageResource(R.drawable.action_arrow_top_on);
                                    break;
                                default:
                                    ((ImageButton)v).setImageResource(R.drawable.action_arrow_bot_on);
                                    break;
                            }
                        }
                    });
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Removes any pending timeTick run, so repeating stops at once.
                mHandler.removeCallbacksAndMessages(null);
                pressTime = System.currentTimeMillis() - pressTime;
                startPressed = false;
                // Only a short press takes a single step here; a longer press has already stepped
                // through timeTick.
                if (pressTime < TOUCH_TIME) {
                    changeTime(v.getId());
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        switch (v.getId()){
                            case R.id.pickerHourTop:
                            case R.id.pickerMinuteTop:
                            case R.id.pickerSecondsTop:
                                ((ImageButton)v).setImageResource(R.drawable.action_arrow_top);
                                break;
                            default:
                                ((ImageButton)v).setImageResource(R.drawable.action_arrow_bot);
                                break;
                        }
                    }
                });
                break;
        }
        return true;
    }

    /**
     * Takes one step for the arrow id, carrying between units, e.g. 0:59:59 plus one second
     * becomes 1:00:00. When testMaxMin finds the candidate out of range it has already clamped and
     * shown the time, so the method returns without calling setTime again.
     */
    private void changeTime(int id) {
        switch (id) {
            case R.id.pickerHourTop:
                if (testMaxMin(hour + 1, minute, second)) {
                    return;
                }
                hour++;
                break;
            case R.id.pickerHourBot:
                if (testMaxMin(hour - 1, minute, second)) {
                    return;
                }
                hour--;
                break;
            case R.id.pickerMinuteTop:
                if (testMaxMin(hour, minute + 1, second)) {
                    return;
                }
                minute++;
                if (minute == 60) {
                    hour++;
                    minute = 0;
                }
                break;
            case R.id.pickerMinuteBot:
                if (testMaxMin(hour, minute - 1, second)) {
                    return;
                }
                minute--;
                // Borrows from the hour when minutes drop below zero; the range check above keeps
                // the total at or above minSeconds.
                if (minute < 0) {
                    hour--;
                    minute = 59;
                }
                break;
            case R.id.pickerSecondsTop:
                if (testMaxMin(hour, minute, second + 1)) {
                    return;
                }
                second++;
                if (second == 60) {
                    minute++;
                    second = 0;
                    if (minute == 60) {
                        hour++;
                        minute = 0;
                    }
                }
                break;
            case R.id.pickerSecondsBot:
                if (testMaxMin(hour, minute, second - 1)) {
                    return;
                }
                second--;
                if (second < 0) {
                    minute--;
                    second = 59;
                    if (minute < 0) {
                        hour--;
                        minute = 59;
                    }
                }
                break;
        }
        setTime();
    }

    /**
     * Splits a total into units without any range check, e.g. 3725 gives 1 h, 2 min, 5 s; a null
     * argument throws when it is unboxed.
     */
    public void setSeconds(Integer seconds) {
        hour = seconds / 3600;
        minute = (seconds - hour * 3600) / 60;
        second = (seconds % 60);

        setTime();
    }

    private void showView(int id) {
        findViewById(id).setVisibility(VISIBLE);
    }

    private void hideView(int id) {
        findViewById(id).setVisibility(GONE);
    }

    public void showHoursPicker() {
        showView(R.id.hoursPicker);
        showView(R.id.pickerSeparator1);
    }

    public void hideHoursPicker() {
        hideView(R.id.hoursPicker);
        hideView(R.id.pickerSeparator1);
    }

    public void showSecondsPicker() {
        showView(R.id.secondsPicker);
        showView(R.id.pickerSeparator2);
    }

    public void hideSecondsPicker() {
        hideView(R.id.secondsPicker);
        hideView(R.id.pickerSeparator2);
    }

    public interface OnSecondsChangeListener {
        public void onSecondsChange(int hours, int minutes, int seconds);
    }

    /**
     * Runs every TOUCH_TIME ms while an arrow is held, stepping the touched arrow and scheduling
     * itself again until startPressed is cleared.
     */
    private Runnable timeTick = new Runnable() {
        @Override
        public void run() {
            if (startPressed) {
                changeTime(touchedId);
                mHandler.postDelayed(timeTick, TOUCH_TIME);
            }
        }
    };
}
