/*
 * Looks up every master-strip view inside the inflated fragment view and passes each to putView
 * under its AlbeRixMasterId key, in one pass with no other state. initViews dereferences the
 * inherited view field straight away, so that field must be set before the method runs. Most views
 * are searched for only inside the fader_control layout, while the mute views are searched for
 * across the whole fragment view.
 */
package app.jalrator;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrario.android.control.androidextended.views.paramcontroller.FaderCapMoveable;
import com.velrario.android.control.androidextended.views.paramcontroller.FaderScale;
import com.velrario.android.control.androidextended.views.paramcontroller.FaderScaleLabel;
import com.velrario.android.control.app.xairq.R;
import ui.ViewController;

/**
 * Registers the master fader views under AlbeRixMasterId. There is a left/mono fader with its
 * meters and a right fader set, both found inside one fader_control layout.
 */
public class AlbeRixMasterFragment extends ViewController {

  /**
   * Every lookup casts to a concrete widget type, so if the layout holds a view of another class
   * under one of these ids, this method fails with a ClassCastException rather than later.
   */
  @Override
  public void initViews() {
    // All later fader and meter lookups go through this layout. If this id is missing,
    // findViewById returns null and the next lookup throws a NullPointerException.
    LinearLayout fader_control = (LinearLayout) view.findViewById(R.id.mixbusmaster_fader_control);

    FaderScaleLabel faderScaleLabel = (FaderScaleLabel) fader_control.findViewById(R.id.mixbusmaster_fader_control_faderscalelabel);
    FrameLayout capPlayground = (FrameLayout) fader_control.findViewById(R.id.mixbusmaster_fader_control_capplayground);
    FrameLayout runwayArea = (FrameLayout) fader_control.findViewById(R.id.mixbusmaster_fader_control_runwayarea);
    FaderScale faderScale = (FaderScale) fader_control.findViewById(R.id.mixbusmaster_fader_control_faderscale);
    FaderCapMoveable capControl = (FaderCapMoveable) fader_control.findViewById(R.id.mixbusmaster_fader_control_capcontrol);

    FrameLayout meterAreaLeftMono = (FrameLayout) fader_control.findViewById(R.id.mixbusmaster_fader_control_meterarea_leftmono);
    FrameLayout meterAreaRight = (FrameLayout) fader_control.findViewById(R.id.mixbusmaster_fader_control_meterarea_right);
    ImageView meterLeftMono = (ImageView) fader_control.findViewById(R.id.mixbusmaster_fader_control_meter_leftmono);
    ImageView meterRight = (ImageView) fader_control.findViewById(R.id.mixbusmaster_fader_control_meter_right);

    // The middle scale label belongs to the right fader set: it is registered next to the right
    // playground, runway, scale and cap.
    FaderScaleLabel faderScaleLabelMiddle = (FaderScaleLabel) fader_control.findViewById(R.id.mixbusmaster_fader_control_faderscalelabel_middle);
    FrameLayout capPlaygroundRight = (FrameLayout) fader_control.findViewById(R.id.mixbusmaster_fader_control_capplayground_right);
    FrameLayout runwayAreaRight = (FrameLayout) fader_control.findViewById(R.id.mixbusmaster_fader_control_runwayarea_right);
    FaderScale faderScaleRight = (FaderScale) fader_control.findViewById(R.id.mixbusmaster_fader_control_faderscale_right);

    FaderCapMoveable capControlRight = (FaderCapMoveable) fader_control.findViewById(R.id.mixbusmaster_fader_control_capcontrol_right);

    // The slot label is searched for inside fader_control, so it must sit in that layout to be
    // found.
    TextView slotLabel = (TextView) fader_control.findViewById(R.id.mixbustmaster_label);

    // The mute views are searched for on the whole fragment view, not on fader_control, so they
    // may sit anywhere in the fragment's layout.
    ImageView muteLed    = (ImageView) view.findViewById(R.id.mixbusmaster_muteled);
    LinearLayout muteRightControlSwitch    = (LinearLayout) view.findViewById(R.id.mixbusmaster_muteled_right_control_switch);
    ImageView muteRightLed    = (ImageView) view.findViewById(R.id.mixbusmaster_muteled_right);

    // The fragment's root view and the fader_control layout are stored as well, under the two
    // container keys, alongside their child views.
    putView(AlbeRixMasterId.FragmentLayoutContainer, view);
    putView(AlbeRixMasterId.ContainerSlot, fader_control);

    putView(AlbeRixMasterId.FaderScaleLabel, faderScaleLabel);
    putView(AlbeRixMasterId.FaderCapPlayground, capPlayground);
    putView(AlbeRixMasterId.FaderRunwayArea, runwayArea);
    putView(AlbeRixMasterId.FaderScale, faderScale);
    putView(AlbeRixMasterId.FaderCap, capControl);

    putView(AlbeRixMasterId.LevelMeterAreaLeftMono, meterAreaLeftMono);
    putView(AlbeRixMasterId.LevelMeterAreaRight, meterAreaRight);
    putView(AlbeRixMasterId.LevelMeterLeftMono, meterLeftMono);
    putView(AlbeRixMasterId.LevelMeterRight, meterRight);

    putView(AlbeRixMasterId.FaderScaleLabelMiddle, faderScaleLabelMiddle);
    putView(AlbeRixMasterId.FaderCapRightPlayground, capPlaygroundRight);
    putView(AlbeRixMasterId.FaderRunwayRightArea, runwayAreaRight);
    putView(AlbeRixMasterId.FaderScaleRight, faderScaleRight);
    putView(AlbeRixMasterId.FaderCapRight, capControlRight);

    putView(AlbeRixMasterId.SlotLabel, slotLabel);

    putView(AlbeRixMasterId.MuteLed, muteLed);
    putView(AlbeRixMasterId.MuteRightLedControlSwitch, muteRightControlSwitch);
    putView(AlbeRixMasterId.MuteRightLed, muteRightLed);
  }

  /**
   * Keys are used here only by name, never by ordinal, so reordering them does not change which
   * view each one gets.
   */
  public enum AlbeRixMasterId {
    FragmentLayoutContainer, ContainerSlot,
    FaderScaleLabel, FaderCapPlayground, FaderRunwayArea, FaderScale, FaderCap,
    LevelMeterAreaLeftMono, LevelMeterAreaRight, LevelMeterLeftMono, LevelMeterRight,
    FaderScaleLabelMiddle, FaderCapRightPlayground, FaderRunwayRightArea, FaderScaleRight, FaderCapRight,
    SlotLabel,
    MuteLed, MuteRightLedControlSwitch, MuteRightLed
  }

}
