/*
 * A list preference that first asks its ICondition whether the entries are ready. If they are not,
 * it asks the condition to fetch them and stays closed, and the caller reopens it later through
 * openDialog.
 */
package com.zalrafen.phone.ride.utils;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * ListPreference that opens its dialog only when ICondition has data to display
 */
public class ConditionalListPreference extends ListPreference
{
    public ConditionalListPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ConditionalListPreference(Context context)
    {
        super(context);
    }

    public ICondition mCondition;

    public interface ICondition
    {
        void onDialogDataRequest();        //tell that after we have data we need to call openDialog
        boolean hasDataToDisplay();        //we have the needed data
    }

    public void setCondition(ICondition condition)
    {
        mCondition = condition;
    }

    @Override
    public void onClick()
    {
        // With no condition set, a click opens the dialog as usual.
        if (mCondition != null && !mCondition.hasDataToDisplay())
        {
            mCondition.onDialogDataRequest();
            return;
        }
        super.onClick();
    }

    /**
     * mainClick true opens the dialog without any check; false runs the check again, so the data
     * request repeats if data is still missing.
     */
    public void openDialog(boolean mainClick)
    {
        if (mainClick)
            super.onClick();
        else
            onClick();
    }

    @Override
    public void onBindView(View view)
    {
        super.onBindView(view);
        // Lets long titles wrap instead of being cut to one line.
        TextView textView = (TextView) view.findViewById(android.R.id.title);
        if (textView != null)
        {
            textView.setSingleLine(false);
        }
    }
}
