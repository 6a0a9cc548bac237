// Stand-in for SpinnerDatePicker (com.tsongkha:spinnerdatepicker, not served): day, month and year
// spinners kept within the minimum and maximum dates.
package com.tsongkha.spinnerdatepicker;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class DatePicker extends LinearLayout {
    private final NumberPicker daySpinner;
    private final NumberPicker monthSpinner;
    private final NumberPicker yearSpinner;
    private final Calendar minDate;
    private final Calendar maxDate;
    private final Calendar date = Calendar.getInstance();

    DatePicker(Context context, Calendar minDate, Calendar maxDate, boolean showDaySpinner) {
        super(context);
        this.minDate = minDate;
        this.maxDate = maxDate;
        setOrientation(HORIZONTAL);
        daySpinner = new NumberPicker(context);
        monthSpinner = new NumberPicker(context);
        monthSpinner.setMinValue(0);
        monthSpinner.setMaxValue(11);
        monthSpinner.setDisplayedValues(DateFormatSymbols.getInstance().getShortMonths());
        yearSpinner = new NumberPicker(context);
        yearSpinner.setMinValue(minDate.get(Calendar.YEAR));
        yearSpinner.setMaxValue(maxDate.get(Calendar.YEAR));
        daySpinner.setVisibility(showDaySpinner ? VISIBLE : GONE);
        NumberPicker.OnValueChangeListener changed = (picker, oldValue, newValue) ->
                updateDate(yearSpinner.getValue(), monthSpinner.getValue(), daySpinner.getValue());
        daySpinner.setOnValueChangedListener(changed);
        monthSpinner.setOnValueChangedListener(changed);
        yearSpinner.setOnValueChangedListener(changed);
        addView(daySpinner);
        addView(monthSpinner);
        addView(yearSpinner);
    }

    /**
     * month is 0-based; a day past the end of the month is cut to its last day, and the date is kept
     * within the minimum and maximum.
     */
    public void updateDate(int year, int month, int dayOfMonth) {
        date.clear();
        date.set(year, month, 1);
        date.set(Calendar.DAY_OF_MONTH, Math.min(dayOfMonth, date.getActualMaximum(Calendar.DAY_OF_MONTH)));
        if (date.before(minDate)) {
            date.setTimeInMillis(minDate.getTimeInMillis());
        } else if (date.after(maxDate)) {
            date.setTimeInMillis(maxDate.getTimeInMillis());
        }
        daySpinner.setMinValue(1);
        daySpinner.setMaxValue(date.getActualMaximum(Calendar.DAY_OF_MONTH));
        daySpinner.setValue(date.get(Calendar.DAY_OF_MONTH));
        monthSpinner.setValue(date.get(Calendar.MONTH));
        yearSpinner.setValue(date.get(Calendar.YEAR));
    }

    public int getYear() {
        return date.get(Calendar.YEAR);
    }

    public int getMonth() {
        return date.get(Calendar.MONTH);
    }

    public int getDayOfMonth() {
        return date.get(Calendar.DAY_OF_MONTH);
    }
}
