/*
 * A modal dialog for picking a date and 24-hour time no later than the moment the dialog was
 * created; the choice goes to a listener when OK is pressed. onCreate builds the pickers, captures
 * that moment in fCurrentTime, and adds listeners. These push a future date back and clamp the
 * hour and minute whenever the picked date is that day. init and hideTime use the pickers, so they
 * work only after onCreate has run, that is, after show. OK, No and Back all dismiss the dialog,
 * but only OK calls the listener.
 */
package com.bellera.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.bellera.seller.R;
import com.bellera.utils.Logger;

import java.util.Calendar;
import java.util.Date;

public class DateTimeDialog extends Dialog implements OnClickListener {

    public static final long MIN_TIME = 1800000L;

    private static final String TAG = DateTimeDialog.class.getSimpleName();

    private DatePicker mDatePicker;
    private TimePicker mTimePicker;

    private OnActionListener mOnActionListener;

    private Context mContext;

    /**
     * Captured once in onCreate, so the upper limit does not move forward while the dialog stays
     * open.
     */
    private Calendar fCurrentTime;

    public DateTimeDialog(Context context, OnActionListener onActionListener) {
        super(context);
        mContext = context;
        mOnActionListener = onActionListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Taps outside do nothing, and Back is handled in onKeyDown.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_date_time, null);

        mDatePicker = ((DatePicker) view.findViewById(R.id.dpDate));
        mTimePicker = ((TimePicker) view.findViewById(R.id.tpTime));

        view.findViewById(R.id.btnOk).setOnClickListener(this);
        view.findViewById(R.id.btnNo).setOnClickListener(this);
        setContentView(view);

        fCurrentTime = Calendar.getInstance();

        mTimePicker.setIs24HourView(true);

        final int maxYear = fCurrentTime.get(Calendar.YEAR);
        final int maxMonth = fCurrentTime.get(Calendar.MONTH);
        final int maxDay = fCurrentTime.get(Calendar.DAY_OF_MONTH);

        // Dates and times later than now are not allowed
        mDatePicker.init(maxYear, maxMonth, maxDay, new DatePicker.OnDateChangedListener() {
            public void onDateChanged(DatePicker view, int newYear, int newMonth, int newDay) {
                final Calendar newDate = Calendar.getInstance();
                // newDate keeps the current time of day and changes only the date. Any picked day
                // later than the captured moment sends the picker back to the captured day.
                // Passing this same listener again keeps later changes checked; for example,
                // picking day 12 when captured on day 10 snaps back to day 10.
                newDate.set(newYear, newMonth, newDay);

                if (fCurrentTime.before(newDate))
                    view.init(maxYear, maxMonth, maxDay, this);

                // On the captured day, the hour is lowered first and the minute is then checked
                // against the corrected hour. With a limit of 14:20, a time of 16:05 becomes
                // 14:05, and 14:45 becomes 14:20.
                if (mDatePicker.getYear() == fCurrentTime.get(Calendar.YEAR)
                        && mDatePicker.getMonth() == fCurrentTime.get(Calendar.MONTH)
                        && mDatePicker.getDayOfMonth() == fCurrentTime.get(Calendar.DATE)) {

                    if (mTimePicker.getCurrentHour() > fCurrentTime.get(Calendar.HOUR_OF_DAY))
                        mTimePicker.setCurrentHour(fCurrentTime.get(Calendar.HOUR_OF_DAY));

                    if (mTimePicker.getCurrentHour() == fCurrentTime.get(Calendar.HOUR_OF_DAY)
                            && mTimePicker.getCurrentMinute() > fCurrentTime.get(Calendar.MINUTE))

                        mTimePicker.setCurrentMinute(fCurrentTime.get(Calendar.MINUTE));
                }
            }
        });

        mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            public void onTimeChanged(TimePicker multiPicker, int hourOfDay, int minute) {

                if (mDatePicker.getYear() == fCurrentTime.get(Calendar.YEAR)
                        && mDatePicker.getMonth() == fCurrentTime.get(Calendar.MONTH)
                        && mDatePicker.getDayOfMonth() == fCurrentTime.get(Calendar.DATE)) {

                    // This compares the new hourOfDay argument. The minute check then reads the
                    // picker again, so it sees an hour this callback may just have lowered.
                    if (hourOfDay > fCurrentTime.get(Calendar.HOUR_OF_DAY))
                        multiPicker.setCurrentHour(fCurrentTime.get(Calendar.HOUR_OF_DAY));

                    if (mTimePicker.getCurrentHour() == fCurrentTime.get(Calendar.HOUR_OF_DAY)
                            && minute > fCurrentTime.get(Calendar.MINUTE))
                        multiPicker.setCurrentMinute(fCurrentTime.get(Calendar.MINUTE));
                }
            }
        });
    }

    /**
     * Hides the time picker only. OK still builds the Date from its current hour and minute.
     */
    public void hideTime() {
        mTimePicker.setVisibility(View.GONE);
    }

    public void init(Date currentDate) {
        Logger.e(TAG, "init", " " + (currentDate != null));

        if (currentDate != null) {
            // The date limit for the listener below comes from the clock when init runs, not from
            // fCurrentTime. Yet the time clamping still compares against fCurrentTime.
            Calendar calendar = Calendar.getInstance();
            final int maxYear = calendar.get(Calendar.YEAR);
            final int maxMonth = calendar.get(Calendar.MONTH);
            final int maxDay = calendar.get(Calendar.DAY_OF_MONTH);

            // The limit is read before setTime overwrites the calendar with the given date.
            calendar.setTime(currentDate);
            final int year = calendar.get(Calendar.YEAR);
            final int month = calendar.get(Calendar.MONTH);
            final int day = calendar.get(Calendar.DAY_OF_MONTH);
            mDatePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
                public void onDateChanged(DatePicker view, int newYear, int newMonth, int newDay) {
                    final Calendar newDate = Calendar.getInstance();
                    newDate.set(newYear, newMonth, newDay);

                    if (fCurrentTime.before(newDate))
                        view.init(maxYear, maxMonth, maxDay, this);

                    if (mDatePicker.getYear() == fCurrentTime.get(Calendar.YEAR)
                            && mDatePicker.getMonth() == fCurrentTime.get(Calendar.MONTH)
                            && mDatePicker.getDayOfMonth() == fCurrentTime.get(Calendar.DATE)) {

                        if (mTimePicker.getCurrentHour() > fCurrentTime.get(Calendar.HOUR_OF_DAY))
                            mTimePicker.setCurrentHour(fCurrentTime.get(Calendar.HOUR_OF_DAY));

                        if (mTimePicker.getCurrentHour() == fCurrentTime.get(Calendar.HOUR_OF_DAY)
                                && mTimePicker.getCurrentMinute() > fCurrentTime.get(Calendar.MINUTE))

                            mTimePicker.setCurrentMinute(fCurrentTime.get(Calendar.MINUTE));
                    }
                }
            });

            Logger.d(TAG, "init", "hour: " + calendar.get(Calendar.HOUR_OF_DAY));
            Logger.d(TAG, "init", "min: " + calendar.get(Calendar.MINUTE));

            // Setting the hour and minute fires the time listener. If the given date is the
            // captured day, a later time is clamped just as a user edit would be.
            mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            mTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

            Logger.d(TAG, "init", "hour_: " + mTimePicker.getCurrentHour());
            Logger.d(TAG, "init", "min_: " + mTimePicker.getCurrentMinute());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNo: {
                dismiss();
                break;
            }
            case R.id.btnOk: {
                if (mOnActionListener != null)
                    mOnActionListener.ok(new Date(mDatePicker.getYear() - 1900, mDatePicker.getMonth(), mDatePicker.getDayOfMonth(),
                            mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute()));

                dismiss();
                break;
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                dismiss();
                result = true;
                break;
            }
            default:
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    public interface OnActionListener {
        void ok(Date date);
    }
}
