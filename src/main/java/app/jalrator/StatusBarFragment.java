/*
 * Passes the status bar's connection button, its settings button and the parts of its info display
 * to putView under StatusBarId keys. All lookups go straight through the fragment view, with no
 * casts or further setup.
 */
package app.jalrator;

import com.velrario.android.control.app.xairq.R;
import ui.ViewController;

public class StatusBarFragment extends ViewController {

  @Override
  public void initViews() {
    // No cast is applied, so these keys accept whatever View class the layout holds under each id.
    putView(StatusBarId.StatusBarConnectionButton, view.findViewById(R.id.status_bar_connection_button));
    putView(StatusBarId.StatusBarAppSettingsButton, view.findViewById(R.id.status_bar_settings_button));

    // The "scribble strip" layout ids map to the AlbeRixInfoButton keys.
    putView(StatusBarId.StatusBarAlbeRixInfoButtonContainer, view.findViewById(R.id.status_bar_scribble_strip_container));
    putView(StatusBarId.StatusBarAlbeRixInfoButtonIcon, view.findViewById(R.id.status_bar_scribble_strip_icon));
    // Number, pan and name each have a container plus separate left and right views, and each
    // container and view gets its own key.
    putView(StatusBarId.StatusBarAlbeRixInfoButtonAlbeRixNumberContainer, view.findViewById(R.id.status_bar_scribble_strip_alberix_number_container));
    // The left_or_mono number view is stored under the plain AlbeRixNumber key; only the right
    // view has a Right suffix.
    putView(StatusBarId.StatusBarAlbeRixInfoButtonAlbeRixNumber, view.findViewById(R.id.status_bar_scribble_strip_alberix_number_left_or_mono));
    putView(StatusBarId.StatusBarAlbeRixInfoButtonAlbeRixNumberRight, view.findViewById(R.id.status_bar_scribble_strip_alberix_number_right));
    putView(StatusBarId.StatusBarAlbeRixInfoButtonPanContainer, view.findViewById(R.id.status_bar_scribble_strip_alberix_pan_container));
    putView(StatusBarId.StatusBarAlbeRixInfoButtonPanLabelLeft, view.findViewById(R.id.status_bar_scribble_strip_alberix_pan_left));
    putView(StatusBarId.StatusBarAlbeRixInfoButtonPanLabelRight, view.findViewById(R.id.status_bar_scribble_strip_alberix_pan_right));
    putView(StatusBarId.StatusBarAlbeRixInfoButtonNameContainer, view.findViewById(R.id.status_bar_scribble_strip_alberix_name_container));
    // Likewise, the plain Name key holds the view whose id ends in left_or_mono_or_none.
    putView(StatusBarId.StatusBarAlbeRixInfoButtonName, view.findViewById(R.id.status_bar_scribble_strip_alberix_name_left_or_mono_or_none));
    putView(StatusBarId.StatusBarAlbeRixInfoButtonNameRight, view.findViewById(R.id.status_bar_scribble_strip_alberix_name_right));
  }

  /**
   * Keys are used here only by name, never by ordinal.
   */
  public enum StatusBarId {
    StatusBarConnectionButton,
    StatusBarAppSettingsButton,
    StatusBarAlbeRixInfoButtonContainer,
    StatusBarAlbeRixInfoButtonIcon,
    StatusBarAlbeRixInfoButtonAlbeRixNumberContainer,
    StatusBarAlbeRixInfoButtonAlbeRixNumber,
    StatusBarAlbeRixInfoButtonAlbeRixNumberRight,
    StatusBarAlbeRixInfoButtonPanContainer,
    StatusBarAlbeRixInfoButtonPanLabelLeft,
    StatusBarAlbeRixInfoButtonPanLabelRight,
    StatusBarAlbeRixInfoButtonNameContainer,
    StatusBarAlbeRixInfoButtonName,
    StatusBarAlbeRixInfoButtonNameRight
  }

}
