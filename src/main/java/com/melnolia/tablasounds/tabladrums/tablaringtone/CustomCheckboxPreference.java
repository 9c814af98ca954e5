/*
 * Shows a checkbox setting whose title can span several lines by changing the title view each time
 * a row is bound; the four constructors only pass their arguments to the parent.
 */
package com.melnolia.tablasounds.tabladrums.tablaringtone;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

  public CustomCheckboxPreference(Context context) {
    super(context);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public final void onBindViewHolder(PreferenceViewHolder holder) {
    // The parent binding runs first, so the line setting below is the last change made to the
    // title view.
    super.onBindViewHolder(holder);

    // allow the title to wrap onto several lines
    TextView titleView = (TextView) holder.findViewById(android.R.id.title);
    // If the row layout has no view with the platform title id, the lookup gives null and nothing
    // is changed.
    if (titleView != null) {
      titleView.setSingleLine(false);
    }
  }
}
