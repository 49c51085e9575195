/*
 * Binds the views of an eight-slot input strip layout to keys of the nested InputElement enum,
 * which the five-slot controller also uses. initViews registers the root view and three shared
 * containers. It then walks eight slots, looking up each slot's fader control parts, its left
 * level meter, its label, its pan view, its mute LED and its InputAssButton view, and hands every
 * one to putView. A slot's key is the ordinal of the group's "...1" constant plus the slot index,
 * so the enum's declaration order is part of the contract. Alternate slots get even and odd strip
 * backgrounds.
 */
package app.jalrator;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrario.android.control.androidextended.views.paramcontroller.FaderCapMoveable;
import com.velrario.android.control.androidextended.views.paramcontroller.FaderScale;
import com.velrario.android.control.androidextended.views.paramcontroller.FaderScaleLabel;
import com.velrario.android.control.app.xairq.R;

import ui.ViewController;

public class JalraTorStrip8Fragment extends ViewController {
	/**
	 * Keys for every registered view. Most groups run 1 to 8, but the InputLevelMeterAreaRight and
	 * InputLevelMeterRight groups run only 1 to 5. Both initViews methods compute keys as
	 * group-start ordinal plus slot index, so members of a group must stay adjacent and ascending.
	 * For example, InputLevelMeterAreaRight1 plus 5 already lands on InputLevelMeterRight1.
	 */
	public static enum InputElement {
		InputControlsFragmentLayoutContainer, PanSelectLayoutContainer, PanAdjustLayoutContainer, InputControlsLayoutContainer, InputSlot1, InputSlot2, InputSlot3, InputSlot4, InputSlot5, InputSlot6, InputSlot7, InputSlot8, InputPanFrame1, InputPanFrame2, InputPanFrame3, InputPanFrame4, InputPanFrame5, InputPanFrame6, InputPanFrame7, InputPanFrame8, InputPanImage1, InputPanImage2, InputPanImage3, InputPanImage4, InputPanImage5,
		InputPanImage6, InputPanImage7, InputPanImage8, InputTypeSingleChannelFader1, InputTypeSingleChannelFader2, InputTypeSingleChannelFader3, InputTypeSingleChannelFader4, InputTypeSingleChannelFader5, InputTypeSingleChannelFader6, InputTypeSingleChannelFader7, InputTypeSingleChannelFader8, JalraTorScaleLabel1, JalraTorScaleLabel2, JalraTorScaleLabel3, JalraTorScaleLabel4, JalraTorScaleLabel5, JalraTorScaleLabel6, JalraTorScaleLabel7, JalraTorScaleLabel8, JalraTorCapPlayground1,
		JalraTorCapPlayground2, JalraTorCapPlayground3, JalraTorCapPlayground4, JalraTorCapPlayground5, JalraTorCapPlayground6, JalraTorCapPlayground7, JalraTorCapPlayground8, JalraTorRunwayArea1, JalraTorRunwayArea2, JalraTorRunwayArea3, JalraTorRunwayArea4, JalraTorRunwayArea5, JalraTorRunwayArea6, JalraTorRunwayArea7, JalraTorRunwayArea8, JalraTorScale1, JalraTorScale2, JalraTorScale3, JalraTorScale4, JalraTorScale5, JalraTorScale6, JalraTorScale7,
		JalraTorScale8, JalraTorCap1, JalraTorCap2, JalraTorCap3, JalraTorCap4, JalraTorCap5, JalraTorCap6, JalraTorCap7, JalraTorCap8, InputLevelMeterArea1, InputLevelMeterArea2, InputLevelMeterArea3, InputLevelMeterArea4, InputLevelMeterArea5, InputLevelMeterArea6, InputLevelMeterArea7, InputLevelMeterArea8, InputLevelMeter1, InputLevelMeter2, InputLevelMeter3,
		InputLevelMeter4, InputLevelMeter5, InputLevelMeter6, InputLevelMeter7, InputLevelMeter8, InputLevelMeterAreaRight1, InputLevelMeterAreaRight2, InputLevelMeterAreaRight3, InputLevelMeterAreaRight4, InputLevelMeterAreaRight5, InputLevelMeterRight1, InputLevelMeterRight2, InputLevelMeterRight3, InputLevelMeterRight4, InputLevelMeterRight5, InputLabel1, InputLabel2, InputLabel3, InputLabel4, InputLabel5,
		InputLabel6, InputLabel7, InputLabel8, InputMuteLed1, InputMuteLed2, InputMuteLed3, InputMuteLed4, InputMuteLed5, InputMuteLed6, InputMuteLed7, InputMuteLed8, InputAssButton1, InputAssButton2, InputAssButton3, InputAssButton4, InputAssButton5, InputAssButton6, InputAssButton7, InputAssButton8,
	}

	/**
	 * The layout id goes straight to ViewController; initViews then reads the inherited view field
	 * as the inflated root.
	 */
	public JalraTorStrip8Fragment(int layoutId) {
		super(layoutId);
	}

	@Override
	public void initViews() {
		// The root is registered under its own key before any child lookups.
		putView(InputElement.InputControlsFragmentLayoutContainer, view);
		LinearLayout lc = (LinearLayout)view.findViewById(R.id.jalrator_input_controls_container);
		LinearLayout psc = (LinearLayout)view.findViewById(R.id.jalrator_pan_sel_container);
		LinearLayout pac = (LinearLayout)view.findViewById(R.id.panslider_pan_adjust_container);

		putView(InputElement.InputControlsLayoutContainer, lc);
		putView(InputElement.PanSelectLayoutContainer, psc);
		putView(InputElement.PanAdjustLayoutContainer, pac);

		// Eight iterations require lc to hold at least eight slot children in order; getChildAt
		// returns null beyond the last child, and the next findViewById would throw. Casts below
		// throw ClassCastException if the layout uses a different widget type for an id.
		for (int i = 0; i < 8; i++) {
			View inputSlot = lc.getChildAt(i);
			ViewGroup jalraTorControlSlot = (ViewGroup)inputSlot.findViewById(R.id.jalrator_input_fader_controls_slot);
			// Even indices get the even drawable and odd indices the odd one: i=0 even, i=1 odd,
			// through i=7 odd.
			int cs_bkgndId = i % 2 == 0 ? R.drawable.od_9p_ed_cs_strip_background_even : R.drawable.od_9p_ed_cs_strip_background_odd;
			jalraTorControlSlot.setBackgroundResource(cs_bkgndId);
			// For i=5, InputSlot1.ordinal()+5 selects InputSlot6; the same pattern keys every
			// later group.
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

			// Only the left meter is bound here; the right-meter keys stay unregistered because
			// the enum holds five of each, fewer than this loop's eight slots.
			FrameLayout flma = (FrameLayout)jalraTorControlSlot.findViewById(R.id.jalrator_single_fader_control_singlefader_meterarea);
			putView(InputElement.values()[InputElement.InputLevelMeterArea1.ordinal() + i], flma);
			ImageView flm = (ImageView)jalraTorControlSlot.findViewById(R.id.jalrator_single_fader_control_singlefader_meter);
			putView(InputElement.values()[InputElement.InputLevelMeter1.ordinal() + i], flm);

			// The label is searched from the whole slot view, not from the fader control slot, so
			// it may sit outside that subgroup.
			TextView inputName = (TextView)inputSlot.findViewById(R.id.input_label);
			putView(InputElement.values()[InputElement.InputLabel1.ordinal() + i], inputName);

			// The same root lookup runs each pass, so all eight InputPanFrame keys map to one
			// container, the view already registered as PanSelectLayoutContainer.
			View panSelectContainer = view.findViewById(R.id.jalrator_pan_sel_container);
			View panImage;
			View inputMuteLed;
			View inputAssButton;
			// Resource ids are distinct constants per slot, so the switch maps the index to them.
			// The mute LED and button are found from the root, while the pan view is found within
			// the pan container.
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
				case 4:
					panImage = panSelectContainer.findViewById(R.id.jalrator_slot5_pan_view);
					inputMuteLed = view.findViewById(R.id.jalrator_slot5_muteled);
					inputAssButton = view.findViewById(R.id.jalrator_slot5_assbutton);
					break;
				case 5:
					panImage = panSelectContainer.findViewById(R.id.jalrator_slot6_pan_view);
					inputMuteLed = view.findViewById(R.id.jalrator_slot6_muteled);
					inputAssButton = view.findViewById(R.id.jalrator_slot6_assbutton);
					break;
				case 6:
					panImage = panSelectContainer.findViewById(R.id.jalrator_slot7_pan_view);
					inputMuteLed = view.findViewById(R.id.jalrator_slot7_muteled);
					inputAssButton = view.findViewById(R.id.jalrator_slot7_assbutton);
					break;
				// The default branch handles i==7, the eighth slot.
				default:
					panImage = panSelectContainer.findViewById(R.id.jalrator_slot8_pan_view);
					inputMuteLed = view.findViewById(R.id.jalrator_slot8_muteled);
					inputAssButton = view.findViewById(R.id.jalrator_slot8_assbutton);
					break;
			}
			// The mute LED gets the slot's striped background so it matches the fader area of its
			// slot.
			inputMuteLed.setBackgroundResource(cs_bkgndId);
			// Pan, mute and button keys are registered after the switch so each pass adds exactly
			// one entry per group.
			putView(InputElement.values()[InputElement.InputPanFrame1.ordinal() + i], panSelectContainer);
			putView(InputElement.values()[InputElement.InputPanImage1.ordinal() + i], panImage);
			putView(InputElement.values()[InputElement.InputMuteLed1.ordinal() + i], inputMuteLed);
			putView(InputElement.values()[InputElement.InputAssButton1.ordinal() + i], inputAssButton);
		}
	}
}
