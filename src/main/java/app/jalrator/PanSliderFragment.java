/*
 * Finds the pan slider's container, cap playground, runway, scale and cap inside the fragment view
 * and passes each to putView under a PanSliderId key. It then calls attachTo on the scale with the
 * cap.
 */
package app.jalrator;

import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.velrario.android.control.androidextended.views.paramcontroller.PanCapMoveable;
import com.velrario.android.control.androidextended.views.paramcontroller.PanScale;
import com.velrario.android.control.app.xairq.R;
import ui.ViewController;

public class PanSliderFragment extends ViewController {


  @Override
  public void initViews() {
    putView(PanSliderId.PanSliderFragment, view);
    LinearLayout panAdjustContainer = (LinearLayout) view.findViewById(R.id.panslider_pan_adjust_container);
    putView(PanSliderId.PanAdjustLayoutContainer, panAdjustContainer);

    // The slider parts are searched for only inside panAdjustContainer, so they must be
    // descendants of it.
    FrameLayout capPlayground = (FrameLayout) panAdjustContainer.findViewById(R.id.panslider_control_capplayground);
    putView(PanSliderId.PanSliderCapPlayground, capPlayground);

    FrameLayout runwayArea = (FrameLayout) panAdjustContainer.findViewById(R.id.panslider_control_runwayarea);
    putView(PanSliderId.PanSliderRunwayArea, runwayArea);

    PanScale faderScale = (PanScale) panAdjustContainer.findViewById(R.id.panslider_control_faderscale);
    putView(PanSliderId.PanSliderScale, faderScale);

    PanCapMoveable faderCap = (PanCapMoveable) panAdjustContainer.findViewById(R.id.panslider_control_capcontrol);
    putView(PanSliderId.PanSliderCap, faderCap);

    // attachTo runs last, after both the scale and the cap have been found; if the cap id were
    // missing, null would be passed here.
    faderScale.attachTo(faderCap);
  }

  public enum PanSliderId {
    PanSliderFragment,
    PanAdjustLayoutContainer,
    PanSliderCapPlayground,
    PanSliderRunwayArea,
    PanSliderScale,
    PanSliderCap
  }

}
