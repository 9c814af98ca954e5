/*
 * Checks, on a Robolectric activity, that ColumnGridLayoutManager takes its column count from the
 * width its RecyclerView is given, and that CustomCheckboxPreference lets its title wrap once it
 * is bound. Each test builds its views fresh and attaches them to the FrameLayout that showWindow
 * sets as the activity's content, so they are laid out in a real window. The grid tests size their
 * views as multiples of LayoutUtils.getDefaultGridWidth, which is read once per test.
 */
package com.melnolia.tablasounds.tabladrums.tablaringtone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
  private FrameLayout window;
  /**
   * The grid tests size their views from this, so the expected column counts follow from it.
   */
  private int gridWidth;

  @Before
  public void showWindow() {
    Activity activity = Robolectric.setupActivity(Activity.class);
    window = new FrameLayout(activity);
    activity.setContentView(window);
    gridWidth = LayoutUtils.getDefaultGridWidth(activity);
  }

  private RecyclerView grid() {
    RecyclerView recyclerView = new RecyclerView(window.getContext());
    // The manager starts at 3 columns, so a count of 4 in the tests can only come from it
    // measuring the width.
    recyclerView.setLayoutManager(new ColumnGridLayoutManager(window.getContext(), 3));
    return recyclerView;
  }

  @Test
  public void gridTakesTheColumnCountNearestTheDefaultWidth() {
    RecyclerView recyclerView = grid();
    // Columns of the default width: a third of the grid width each, four of them here.
    recyclerView.layout(0, 0, gridWidth * 4 / 3, 800);
    // The bounds are set before attaching, so the view already has its width when it joins the
    // window, and the count is 4 without running the looper.
    window.addView(recyclerView);
    assertEquals(4, ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
    // Coming back to the screen keeps the count.
    window.removeView(recyclerView);
    window.addView(recyclerView);
    assertEquals(4, ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
  }

  @Test
  public void gridWaitsForItsWidth() {
    RecyclerView recyclerView = grid();
    // Only layout params are given here; no layout pass has run yet, so the view has no width.
    window.addView(recyclerView, new FrameLayout.LayoutParams(gridWidth * 4 / 3, 800));
    // Until the looper runs, the count stays at the 3 that was passed to the constructor.
    assertEquals(3, ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
    // Idling the main looper runs the pending layout. With width gridWidth*4/3, for example 1200
    // for a gridWidth of 900, four columns of 300 fit.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(4, ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
  }

  @Test
  public void checkboxTitleRunsOverSeveralLines() {
    // Gives the context the preference theme attributes that the support preference layouts read
    // when they inflate.
    ContextThemeWrapper context = new ContextThemeWrapper(window.getContext(),
        android.support.v7.preference.R.style.PreferenceThemeOverlay);
    PreferenceScreen screen = new PreferenceManager(context).createPreferenceScreen(context);
    CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
    preference.setTitle("Play the tabla sound when the phone rings, even in silent mode");
    screen.addPreference(preference);
    PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
    RecyclerView list = new RecyclerView(context);
    list.setLayoutManager(new LinearLayoutManager(context));

    // The holder is created but not yet bound, and at this point the title allows a single line.
    PreferenceViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(0));
    TextView title = (TextView) holder.findViewById(android.R.id.title);
    assertEquals(1, title.getMaxLines());
    // Binding runs the preference's bind code, which lifts the limit to Integer.MAX_VALUE so the
    // long title can wrap.
    adapter.onBindViewHolder(holder, 0);
    assertEquals(Integer.MAX_VALUE, title.getMaxLines());
  }
}
