/*
 * Binds the views of a five-slot input strip layout to keys of JalraTorStrip8Fragment.InputElement
 * so that other code can reach them by key. initViews first registers the root view and three
 * shared containers. It then walks five slots, looking up the fader parts, the left and right
 * meters, the label, the pan view, the mute LED and the InputAssButton view of each slot, and
 * passes every one to putView. Each slot's key is found by adding the slot index to the ordinal of
 * the matching "...1" constant, so the enum's numbered groups must stay contiguous and in order.
 * Slots alternate between even and odd strip backgrounds.
 */
package app.jalrator;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.jalrator.JalraTorStrip8Fragment.InputElement;

import com.velrario.android.control.androidextended.views.paramcontroller.FaderCapMoveable;
import com.velrario.android.control.androidextended.views.paramcontroller.FaderScale;
import com.velrario.android.control.androidextended.views.paramcontroller.FaderScaleLabel;
import com.velrario.android.control.app.xairq.R;

import ui.ViewController;

/**
 * Same lookups as the eight-slot controller, but this one also registers a right-hand meter area
 * and meter per slot; InputElement defines exactly five of each, matching this loop's bound.
 */
public class JalraTorStrip5Fragment extends ViewController {
	/**
	 * The layout resource id is handed to ViewController unchanged; initViews assumes the
	 * inherited view field holds the root inflated from it.
	 */
	public JalraTorStrip5Fragment(int layoutId) {
		super(layoutId);
	}

	@Override
	public void initViews() {
		// The root itself is registered first so the whole fragment layout can be fetched by key
		// like any child.
		putView(InputElement.InputControlsFragmentLayoutContainer, view);
		LinearLayout lc = (LinearLayout)view.findViewById(R.id.jalrator_input_controls_container);
		LinearLayout psc = (LinearLayout)view.findViewById(R.id.jalrator_pan_sel_container);
		LinearLayout pac = (LinearLayout)view.findViewById(R.id.panslider_pan_adjust_container);

		putView(InputElement.InputControlsLayoutContainer, lc);
		putView(InputElement.PanSelectLayoutContainer, psc);
		putView(InputElement.PanAdjustLayoutContainer, pac);

		// The bound of 5 must not exceed the child count of lc or the five-entry right-meter
		// groups. lc.getChildAt returns null for an index past the end, and the findViewById call
		// on the next line would then throw.
		for (int i = 0; i < 5; i++) {
			View inputSlot = lc.getChildAt(i);
			ViewGroup jalraTorControlSlot = (ViewGroup)inputSlot.findViewById(R.id.jalrator_input_fader_controls_slot);
			// Slot index parity picks the drawable: i=0 (slot 1) gets the even background, i=1 the
			// odd one, i=2 even again, giving a striped row.
			int cs_bkgndId = i % 2 == 0 ? R.drawable.od_9p_ed_cs_strip_background_even : R.drawable.od_9p_ed_cs_strip_background_odd;
			jalraTorControlSlot.setBackgroundResource(cs_bkgndId);
			// Offsetting by ordinal maps the index to the numbered key; for i=2,
			// InputSlot1.ordinal()+2 is InputSlot3. Inserting a constant inside a group would
			// shift every later key.
			putView(InputElement.values()[InputElement.InputSlot1.ordinal() + i], jalraTorControlSlot);

			ViewGroup singleFader = (ViewGroup)jalraTorControlSlot.findViewById(R.id.jalrator_single_fader_control);
			putView(InputElement.values()[InputElement.InputTypeSingleChannelFader1.ordinal() + i], singleFader);

			FaderScaleLabel fadersLabel = (FaderScaleLabel)jalraTorControlSlot.findViewById(R.id.jalrator_single_fader_control_singlefader_faderscalelabel);
			putView(InputElement.values()[InputElement.JalraTorScaleLabel1.ordinal() + i], fadersLabel);

			FrameLayout fcp = (FrameLayout)jalraTorControlSlot.findViewById(R.id.jalrator_single_fader_control_singlefader_capplayground);
			putView(InputElement.values()[InputElement.JalraTorCapPlayground1.ordinal() + i], fcp);

			FrameLayout fra = (FrameLayout)jalraTorControlSlot.findViewById(R.id.jalrator_single_fader_control_singlefader_runwayarea);
			putView(InputElement.values()[InputElement.JalraTorRunwayArea1.ordinal() + i], fra);

			FaderScale fs = (FaderScale)jalraTorControlSlot.findViewById(R.id.jalrator_single_fader_control_singlefader_faderscale);
			putView(InputElement.values()[InputElement.JalraTorScale1.ordinal() + i], fs);

			FaderCapMoveable fc = (FaderCapMoveable)jalraTorControlSlot.findViewById(R.id.jalrator_single_fader_control_capcontrol);
			putView(InputElement.values()[InputElement.JalraTorCap1.ordinal() + i], fc);

			FrameLayout flma = (FrameLayout)jalraTorControlSlot.findViewById(R.id.jalrator_single_fader_control_singlefader_meterarea);
			putView(InputElement.values()[InputElement.InputLevelMeterArea1.ordinal() + i], flma);
			ImageView flm = (ImageView)jalraTorControlSlot.findViewById(R.id.jalrator_single_fader_control_singlefader_meter);
			putView(InputElement.values()[InputElement.InputLevelMeter1.ordinal() + i], flm);

			// Only five InputLevelMeterAreaRight and InputLevelMeterRight constants exist, so
			// raising the loop bound would make these offsets spill into the next group.
			FrameLayout flmar = (FrameLayout)jalraTorControlSlot.findViewById(R.id.jalrator_single_fader_control_singlefader_meterarea_right);
			putView(InputElement.values()[InputElement.InputLevelMeterAreaRight1.ordinal() + i], flmar);
			ImageView flmr = (ImageView)jalraTorControlSlot.findViewById(R.id.jalrator_single_fader_control_singlefader_meter_right);
			putView(InputElement.values()[InputElement.InputLevelMeterRight1.ordinal() + i], flmr);

			TextView inputName = (TextView)inputSlot.findViewById(R.id.input_label);
			putView(InputElement.values()[InputElement.InputLabel1.ordinal() + i], inputName);

			// The same id is looked up from the same root each pass, so InputPanFrame1 to
			// InputPanFrame5 all end up keyed to one shared container, the same view registered as
			// PanSelectLayoutContainer.
			View panSelectContainer = view.findViewById(R.id.jalrator_pan_sel_container);
			View panImage;
			View inputMuteLed;
			View inputAssButton;
			// Per-slot ids have no index form, so a switch chooses them. The mute LED and button
			// are searched from the root rather than from inputSlot, so they need not sit inside
			// the slot's subtree. The default branch serves i==4.
			switch (i) {
				case 0:
					panImage = panSelectContainer.findViewById(R.id.jalrator_slot1_pan_view);
					inputMuteLed = view.findViewById(R.id.jalrator_slot1_muteled);
					inputAssButton = view.findViewById(R.id.jalrator_slot1_assbutton);
					break;
				case 1:
					panImage = panSelectContainer.findViewById(R.id.jalrator_slot2_pan_view);
					inputMuteLed = view.findViewById(R.id.jalrator_slot2_muteled);
					inputAssButton = view.findViewById(R.id.jalrator_slot2_assbutton);
					break;
				case 2:
					panImage = panSelectContainer.findViewById(R.id.jalrator_slot3_pan_view);
					inputMuteLed = view.findViewById(R.id.jalrator_slot3_muteled);
					inputAssButton = view.findViewById(R.id.jalrator_slot3_assbutton);
					break;
				case 3:
					panImage = panSelectContainer.findViewById(R.id.jalrator_slot4_pan_view);
					inputMuteLed = view.findViewById(R.id.jalrator_slot4_muteled);
					inputAssButton = view.findViewById(R.id.jalrator_slot4_assbutton);
					break;
				default:
					panImage = panSelectContainer.findViewById(R.id.jalrator_slot5_pan_view);
					inputMuteLed = view.findViewById(R.id.jalrator_slot5_muteled);
					inputAssButton = view.findViewById(R.id.jalrator_slot5_assbutton);
					break;
			}
			// The mute LED takes the same even/odd background as its slot so the stripe runs
			// through it.
			inputMuteLed.setBackgroundResource(cs_bkgndId);
			putView(InputElement.values()[InputElement.InputPanFrame1.ordinal() + i], panSelectContainer);
			putView(InputElement.values()[InputElement.InputPanImage1.ordinal() + i], panImage);
			putView(InputElement.values()[InputElement.InputMuteLed1.ordinal() + i], inputMuteLed);
			putView(InputElement.values()[InputElement.InputAssButton1.ordinal() + i], inputAssButton);
		}
	}
}
