/*
 * Wires up the MCA fader screen. It registers the fragment root, the controls layout and the ass
 * table wrapper, then the 21 input buttons of the scrollable table, then every view of the four
 * fader slots, all through putView under McaControlId keys. Most keys are computed as a base
 * constant's ordinal plus a loop index, so the enum's order is what links each view to its key.
 * Every slot holds both a group fader and a single-channel fader with its meters, and both sets
 * are registered.
 */
package app.jalrator;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.scroll.ScrollListener;
import com.velrario.android.control.androidextended.views.paramcontroller.FaderCapMoveable;
import com.velrario.android.control.androidextended.views.paramcontroller.FaderScale;
import com.velrario.android.control.androidextended.views.paramcontroller.FaderScaleLabel;
import com.velrario.android.control.androidextended.views.system.ListeningScrollView;
import com.velrario.android.control.app.xairq.R;
import ui.ViewController;
import ui.touch.HoldTouchListener;

public class McaFaderFragment extends ViewController {

  
  
  @Override
  public void initViews() {
    // controls must hold the four slot views as its first four children, because the slot loop
    // reads them by index 0 to 3.
    LinearLayout controls = view.findViewById(R.id.mcafader_mca_fader_controls);

    // This wrapper, not the scroll view itself, is what gets stored under AssTableLayoutContainer.
    LinearLayout panAndMcaStripWrapper = view.findViewById(R.id.mcafader_ass_table_wrapper);
    
    ListeningScrollView assTable = (ListeningScrollView) view.findViewById(R.id.mcafader_ass_table);
    // Scrolling the table by any amount calls HoldTouchListener.releaseAll; the scroll positions
    // passed in are not read.
    assTable.setScrollViewListener(new ScrollListener() {
      @Override
      public void onScrolled(ListeningScrollView view, int x, int y, int oldx, int oldy) {
        HoldTouchListener.releaseAll();
      }
    });

    // The scroll view's first child must be the TableLayout whose rows hold the 21 button cells.
    final TableLayout assTableLayout = (TableLayout) assTable.getChildAt(0);
    
    putView(McaControlId.McaControlsFragmentLayoutContainer, view);
    putView(McaControlId.ControlsLayoutContainer, controls);
    putView(McaControlId.AssTableLayoutContainer, panAndMcaStripWrapper);

    // 21 cells sit in rows of four: i / 4 is the row and i % 4 the cell. So i = 20 lands on row 5,
    // cell 0, which means the table needs at least six rows, with only the first cell of the last
    // row used.
    for(int i = 0; i < 21; i++) {
      TableRow row  = (TableRow)assTableLayout.getChildAt(i / 4);
      // InputAssButton01 to InputAssButton21 are the first 21 constants, so ordinal + i gives
      // InputAssButton01 for i = 0 and InputAssButton21 for i = 20.
      McaControlId id = McaControlId.values()[McaControlId.InputAssButton01.ordinal()+i];

      putView(id, row.getChildAt(i % 4));
      // Each registered cell is made visible here; cells the loop does not reach keep whatever
      // visibility the layout gives them.
      row.getChildAt(i % 4).setVisibility(View.VISIBLE);
    }

    // The same index i drives every ordinal offset in this loop, so all of slot i's views land on
    // keys ending in i + 1.
    for (int i=0; i<4; i++) {
      View mcaslot = controls.getChildAt(i);

      ViewGroup mcafadercontrols_layout = (ViewGroup) mcaslot.findViewById(R.id.mcafader_mca_fader_controls_slot);
      // it's a pair slot nummer
      int slotBackgroundId = i % 2 == 0 ? R.drawable.od_9p_ed_cs_strip_background_even : R.drawable.od_9p_ed_cs_strip_background_odd;
      mcafadercontrols_layout.setBackgroundResource(slotBackgroundId);

      // Like every put in this loop, this relies on the four numbered constants of each run
      // sitting next to each other in the enum; for example, McaSlot1.ordinal() + 2 must be
      // McaSlot3.
      putView(McaControlId.values()[McaControlId.McaSlot1.ordinal()+i], mcafadercontrols_layout);

      // The group fader and the single fader are both looked up inside the same slot layout, so
      // each slot's layout has to contain both sets of ids.
      ViewGroup mca_fader_control = (ViewGroup) mcafadercontrols_layout.findViewById(R.id.mcafader_mca_fader_control);
      putView(McaControlId.values()[McaControlId.McaControlTypeMcaGroupFader1.ordinal()+i], mca_fader_control);

      FaderScaleLabel mca_fader_faderscalelabel = (FaderScaleLabel)
              mcafadercontrols_layout.findViewById(R.id.mcafader_mca_fader_control_mcafader_faderscalelabel);
      putView(McaControlId.values()[McaControlId.McaGroupFaderFaderScaleLabel1.ordinal()+i], mca_fader_faderscalelabel);

      FrameLayout mca_fader_capplayground = (FrameLayout)
              mcafadercontrols_layout.findViewById(R.id.mcafader_mca_fader_control_mcafader_capplayground);
      putView(McaControlId.values()[McaControlId.McaGroupFaderCapPlayground1.ordinal()+i], mca_fader_capplayground);

      FrameLayout mca_fader_runwayarea = (FrameLayout)
              mcafadercontrols_layout.findViewById(R.id.mcafader_mca_fader_control_mcafader_runwayarea);
      putView(McaControlId.values()[McaControlId.McaGroupFaderRunwayArea1.ordinal()+i], mca_fader_runwayarea);

      FaderScale mca_fader_faderscale = (FaderScale)
              mcafadercontrols_layout.findViewById(R.id.mcafader_mca_fader_control_mcafader_faderscale);
      putView(McaControlId.values()[McaControlId.McaGroupFaderFaderScale1.ordinal()+i], mca_fader_faderscale);

      ImageView mca_fader_strip = (ImageView)
              mcafadercontrols_layout.findViewById(R.id.mcafader_mca_fader_control_mcafader_strip);
      putView(McaControlId.values()[McaControlId.McaGroupFaderStrip1.ordinal()+i], mca_fader_strip);

      // The top and bottom clipping LEDs are separate image views, each keyed by its own run of
      // four.
      ImageView mca_clipping_led_top = (ImageView)
              mcafadercontrols_layout.findViewById(R.id.mcafader_mca_fader_control_clippingled_top);
      putView(McaControlId.values()[McaControlId.McaClippingLedTop1.ordinal()+i], mca_clipping_led_top);

      ImageView mca_clipping_led_bottom = (ImageView)
              mcafadercontrols_layout.findViewById(R.id.mcafader_mca_fader_control_clippingled_bottom);
      putView(McaControlId.values()[McaControlId.McaClippingLedBottom1.ordinal()+i], mca_clipping_led_bottom);


      FaderCapMoveable mca_fader_capcontrol = (FaderCapMoveable)
              mcafadercontrols_layout.findViewById(R.id.mcafader_mca_fader_control_capcontrol);
      putView(McaControlId.values()[McaControlId.McaGroupFaderCap1.ordinal()+i], mca_fader_capcontrol);


      ViewGroup single_fader_control = (ViewGroup) mcafadercontrols_layout.findViewById(R.id.mcafader_single_fader_control);
      putView(McaControlId.values()[McaControlId.McaControlTypeSingleChannelFader1.ordinal()+i], single_fader_control);

      FaderScaleLabel single_fader_faderscalelabel = (FaderScaleLabel)
              mcafadercontrols_layout.findViewById(R.id.mcafader_single_fader_control_singlefader_faderscalelabel);
      putView(McaControlId.values()[McaControlId.SingleFaderFaderScaleLabel1.ordinal()+i], single_fader_faderscalelabel);

      FrameLayout single_fader_capplayground = (FrameLayout)
              mcafadercontrols_layout.findViewById(R.id.mcafader_single_fader_control_singlefader_capplayground);
      putView(McaControlId.values()[McaControlId.SingleFaderCapPlayground1.ordinal()+i], single_fader_capplayground);

      FrameLayout single_fader_runwayarea = (FrameLayout)
              mcafadercontrols_layout.findViewById(R.id.mcafader_single_fader_control_singlefader_runwayarea);
      putView(McaControlId.values()[McaControlId.SingleFaderRunwayArea1.ordinal()+i], single_fader_runwayarea);

      FaderScale single_fader_faderscale = (FaderScale)
              mcafadercontrols_layout.findViewById(R.id.mcafader_single_fader_control_singlefader_faderscale);
      putView(McaControlId.values()[McaControlId.SingleFaderFaderScale1.ordinal()+i], single_fader_faderscale);

      FaderCapMoveable single_fader_capcontrol = (FaderCapMoveable)
              mcafadercontrols_layout.findViewById(R.id.mcafader_single_fader_control_capcontrol);
      putView(McaControlId.values()[McaControlId.SingleChannelFaderCap1.ordinal()+i], single_fader_capcontrol);




      // The single fader carries a meter area plus two meter images, the second of which is keyed
      // as Right.
      FrameLayout single_fader_meter_area = (FrameLayout)
              mcafadercontrols_layout.findViewById(R.id.mcafader_single_fader_control_singlefader_meterarea);
      putView(McaControlId.values()[McaControlId.SingleChannelLevelMeterArea1.ordinal()+i], single_fader_meter_area);

      ImageView single_fader_meter = (ImageView)
              mcafadercontrols_layout.findViewById(R.id.mcafader_single_fader_control_singlefader_meter);
      putView(McaControlId.values()[McaControlId.SingleChannelLevelMeter1.ordinal()+i], single_fader_meter);

      ImageView single_fader_meter_right = (ImageView)
              mcafadercontrols_layout.findViewById(R.id.mcafader_single_fader_control_singlefader_meter_right);
      putView(McaControlId.values()[McaControlId.SingleChannelLevelMeterRight1.ordinal()+i], single_fader_meter_right);

      // The channel label is searched for on the outer slot view mcaslot rather than on the inner
      // slot layout, so it may sit outside the fader controls.
      TextView label_view = (TextView)
              mcaslot.findViewById(R.id.mca_label);
      putView(McaControlId.values()[McaControlId.McaChannelLabel1.ordinal()+i], label_view);

      View mute, ass;

      // Mute and ass views are searched for on the whole fragment view by slot-specific ids. The
      // default branch handles i = 3 and would also catch any index above 3.
      switch (i) {
        case 0:
          mute = view.findViewById(R.id.mcafader_mca1_muteled);
          ass = view.findViewById(R.id.mcafader_mca1_selectbutton);
          break;

        case 1:
          mute = view.findViewById(R.id.mcafader_mca2_muteled);
          ass = view.findViewById(R.id.mcafader_mca2_selectbutton);
          break;

        case 2:
          mute = view.findViewById(R.id.mcafader_mca3_muteled);
          ass = view.findViewById(R.id.mcafader_mca3_selectbutton);
          break;

        default:
          mute = view.findViewById(R.id.mcafader_mca4_muteled);
          ass = view.findViewById(R.id.mcafader_mca4_selectbutton);
          break;

      }
      // The mute view takes the same even or odd background drawable as its slot.
      mute.setBackgroundResource(slotBackgroundId);


      putView(McaControlId.values()[McaControlId.McaMuteLed1.ordinal()+i], mute);
      putView(McaControlId.values()[McaControlId.McaAssButton1.ordinal()+i], ass);

    }

  }

  /**
   * Order here is load-bearing: initViews computes keys as a base constant's ordinal plus an
   * index. Inserting a constant inside any numbered run, or splitting a run, shifts views onto the
   * wrong keys.
   */
  public enum McaControlId {
    InputAssButton01,InputAssButton02,InputAssButton03,InputAssButton04,
    InputAssButton05,InputAssButton06,InputAssButton07,InputAssButton08,
    InputAssButton09,InputAssButton10,InputAssButton11,InputAssButton12,
    InputAssButton13,InputAssButton14,InputAssButton15,InputAssButton16,
    InputAssButton17,InputAssButton18,InputAssButton19,InputAssButton20,
    InputAssButton21,



    /**
     * These three containers are stored by name, not by offset.
     */
    McaControlsFragmentLayoutContainer,
    ControlsLayoutContainer,
    AssTableLayoutContainer,

    McaSlot1,
    McaSlot2,
    McaSlot3,
    McaSlot4,

    /**
     * Each container run is four long, matching the four slots read from controls.
     */
    McaControlTypeSingleChannelFader1,
    McaControlTypeSingleChannelFader2,
    McaControlTypeSingleChannelFader3,
    McaControlTypeSingleChannelFader4,
    McaControlTypeMcaGroupWheel1,
    McaControlTypeMcaGroupWheel2,
    McaControlTypeMcaGroupWheel3,
    McaControlTypeMcaGroupWheel4,
    McaControlTypeMcaGroupFader1,
    McaControlTypeMcaGroupFader2,
    McaControlTypeMcaGroupFader3,
    McaControlTypeMcaGroupFader4,


    McaGroupFaderFaderScaleLabel1, McaGroupFaderFaderScaleLabel2,
    McaGroupFaderFaderScaleLabel3, McaGroupFaderFaderScaleLabel4,

    McaGroupFaderCapPlayground1, McaGroupFaderCapPlayground2,
    McaGroupFaderCapPlayground3, McaGroupFaderCapPlayground4,

    McaGroupFaderRunwayArea1, McaGroupFaderRunwayArea2,
    McaGroupFaderRunwayArea3, McaGroupFaderRunwayArea4,

    McaGroupFaderFaderScale1, McaGroupFaderFaderScale2,
    McaGroupFaderFaderScale3, McaGroupFaderFaderScale4,

    McaGroupFaderStrip1, McaGroupFaderStrip2,
    McaGroupFaderStrip3, McaGroupFaderStrip4,

    McaClippingLedTop1, McaClippingLedTop2,
    McaClippingLedTop3, McaClippingLedTop4,

    McaClippingLedBottom1, McaClippingLedBottom2,
    McaClippingLedBottom3, McaClippingLedBottom4,

    McaGroupFaderCap1, McaGroupFaderCap2,
    McaGroupFaderCap3, McaGroupFaderCap4,


    SingleChannelFaderCap1, SingleChannelFaderCap2,
    SingleChannelFaderCap3, SingleChannelFaderCap4,

    SingleFaderFaderScaleLabel1, SingleFaderFaderScaleLabel2,
    SingleFaderFaderScaleLabel3, SingleFaderFaderScaleLabel4,

    SingleFaderCapPlayground1, SingleFaderCapPlayground2,
    SingleFaderCapPlayground3, SingleFaderCapPlayground4,

    SingleFaderRunwayArea1, SingleFaderRunwayArea2,
    SingleFaderRunwayArea3, SingleFaderRunwayArea4,

    SingleFaderFaderScale1, SingleFaderFaderScale2,
    SingleFaderFaderScale3, SingleFaderFaderScale4,

    SingleChannelLevelMeterArea1, SingleChannelLevelMeterArea2,
    SingleChannelLevelMeterArea3, SingleChannelLevelMeterArea4,

    SingleChannelLevelMeter1, SingleChannelLevelMeter2,
    SingleChannelLevelMeter3, SingleChannelLevelMeter4,

    SingleChannelLevelMeterRight1, SingleChannelLevelMeterRight2,
    SingleChannelLevelMeterRight3, SingleChannelLevelMeterRight4,


    /// wheel versions

    Control1WheelArea,
    Control2WheelArea,
    Control3WheelArea,
    Control4WheelArea,




    /**
     * The runs from here on are again addressed by ordinal plus slot index, so each must keep its
     * four constants together and in order.
     */
    McaChannelLabel1, McaChannelLabel2,
    McaChannelLabel3, McaChannelLabel4,

    McaMuteLed1, McaMuteLed2, McaMuteLed3, McaMuteLed4,
    McaAssButton1, McaAssButton2, McaAssButton3, McaAssButton4;

  }

}
