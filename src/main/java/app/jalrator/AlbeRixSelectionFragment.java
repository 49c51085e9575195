/*
 * Hooks a scroll listener onto the selection table, then walks its six selection buttons. Each
 * label is numbered 1 to 6, and each button is passed to putView under the matching
 * AlbeRixSelectionId key.
 */
package app.jalrator;

import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.scroll.ScrollListener;
import com.velrario.android.control.androidextended.views.system.ListeningScrollView;
import com.velrario.android.control.app.xairq.R;
import ui.ViewController;
import ui.touch.HoldTouchListener;

public class AlbeRixSelectionFragment extends ViewController {

  @Override
  public void initViews() {
    ListeningScrollView selectionTable = (ListeningScrollView) view.findViewById(R.id.alberix_selection_table);
    // Any scroll, of any distance, calls HoldTouchListener.releaseAll; the position arguments are
    // not read.
    selectionTable.setScrollViewListener(new ScrollListener() {
      @Override
      public void onScrolled(ListeningScrollView view, int x, int y, int oldx, int oldy) {
        HoldTouchListener.releaseAll();
      }
    });

    // The scroll view's first child is taken as the TableLayout that holds the rows.
    final TableLayout selectionTableLayout =  (TableLayout) selectionTable.getChildAt(0);

    for( int i = 0; i < 6; i++ ) {
      // Six cells sit in rows of two: i / 2 picks the row and i % 2 the cell. For example, i = 3
      // reads row 1, cell 1, is labelled 4 and is keyed AlbeRixSelectionButton04.
      TableRow tableRow = (TableRow)selectionTableLayout.getChildAt(i / 2);

      // tds of tablerow
      FrameLayout selectionButtonWrapper = (FrameLayout) tableRow.getChildAt(i % 2);
      // Each wrapper must hold the button at index 0 and its number label at index 1.
      CompoundButton button = (CompoundButton) selectionButtonWrapper.getChildAt(0);
      TextView label = (TextView) selectionButtonWrapper.getChildAt(1);
      label.setText("" + (i + 1));

      // AlbeRixSelectionButton01..06 must stay contiguous and in order for this offset.
      putView(AlbeRixSelectionId.values()[AlbeRixSelectionId.AlbeRixSelectionButton01.ordinal() + i], button);
    }

  }

  public enum AlbeRixSelectionId {
    AlbeRixSelectionButton01,
    AlbeRixSelectionButton02,
    AlbeRixSelectionButton03,
    AlbeRixSelectionButton04,
    AlbeRixSelectionButton05,
    AlbeRixSelectionButton06
  }

}
