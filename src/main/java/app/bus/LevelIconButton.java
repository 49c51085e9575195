package app.bus;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Build;
import android.view.View;
import android.widget.CompoundButton;

import com.velrario.android.control.app.xairq.R;

import app.binding.SourcedBinding;
import app.mixer.ChannelColor;
import app.mixer.Parameter;
import app.ui.fadercap.EmptyFaderCapDrawable;
import appcore.RuntimeConfig;
import choice.ButtonSizeController;
import choice.ToggleController;
import layout.BucketContainer;
import ui.touch.CheckedChangeListener;
import ui.touch.HoldTouchListener;

/**
 * Toggle button whose look is a nested tree of LayerDrawable and LevelListDrawable. Subclasses set
 * the levels in updateDrawables through setIconLevels.
 */
abstract public class LevelIconButton extends ButtonSizeController implements ToggleController {
	
	// constant choices
	protected static enum SelectionState { UNSELECTED, SELECTED, PRESSED }
	
	// view state
	protected SelectionState state;
	/**
	 * state can be PRESSED for a moment, while displayState keeps the last non-pressed state. isOn
	 * and getStateOrdinal read displayState.
	 */
	protected SelectionState displayState;	
	
	/**
	 * Shared by all instances. Created on the first bindViews and never replaced.
	 */
	private static EmptyFaderCapDrawable portraitBuckets;
	private static EmptyFaderCapDrawable landscapeBuckets;
	
	protected LevelIconButton(
			String nameChoice, Parameter nameParam, String colorChoice, Parameter colorParam, String levelChoice, Parameter levelParam, 
			CompoundButton button, Object layoutId, SelectionState state, int index, SourcedBinding source) {

		super(	nameChoice, nameParam, colorChoice, colorParam, levelChoice, levelParam, 
				button, layoutId, index, source);
		
		// configure touch and check change listeners
		setupListeners();	
		
		// set initial states
		this.state = state;
		this.displayState = state;
	}
	
	// must be overridden by subclasses
	abstract protected void updateDrawables();
	
	// placeholder preparation
	private final void prepareDrawables() {	}
	
	/**
	 * Runs from the constructor and again from bindViews, and attaches listeners only once view
	 * is set. When it runs from the constructor, subclass fields are not yet initialised, so
	 * overrides must not depend on them.
	 */
	protected void setupListeners() {	
		if (view != null) {
			setTouchListener(new HoldTouchListener(this, button));
			setCheckedListener(new CheckedChangeListener(this));
		}
	}
	
	@Override
	public void bindViews(View... views) {
		
		// bind views and configure listeners
		super.bindViews(views);
		// Repeated here because construction may have skipped it while view was null.
		setupListeners();
		
		// lazy-load portrait buckets
		if (portraitBuckets == null) {
			BucketContainer buckets = RuntimeConfig.getLayout("scstIconsetPortraitBucketsX");
			portraitBuckets = new EmptyFaderCapDrawable(buckets.getLinearBucket(), 
					buckets.getMetric());
		}
		
		// lazy-load landscape buckets
		if (landscapeBuckets == null) {
			BucketContainer buckets = RuntimeConfig.getLayout("scstIconsetLandscapeBucketsX");
			landscapeBuckets = new EmptyFaderCapDrawable(buckets.getLinearBucket(), 
					buckets.getMetric());
		}
	}
	
	// selection state handler
	@Override
	public void activate() {
		setState(SelectionState.SELECTED);
		super.activate();
	}	
	
	@Override
	public boolean isOn() {
		return displayState == SelectionState.SELECTED;
	}
	
	/**
	 * PRESSED only updates state and leaves displayState unchanged.
	 */
	protected void setState(SelectionState state) {
		this.state = state;
		if (state != SelectionState.PRESSED) displayState = state;
	}	
	
	@Override
	public void unlatch() { 
		setState(SelectionState.UNSELECTED);
		super.unlatch();
	}	
	
	@SuppressLint("NewApi") @Override public void refresh() {
		updateDrawables();
		
		// setBackground exists from API 16; older devices need setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			button.setBackgroundDrawable(stateDrawable);
		} else {
			button.setBackground(stateDrawable);
		}
		
		button.setTextColor(getTextColor());
		// The label is padded with three spaces on each side.
		button.setText("   " + getLabel() + "   ");
	}	
	
	// deselection handler
	@Override
	public void onDeselected() {
		super.onDeselected();
		refresh();
	}
	
	/**
	 * The current state layer must hold the SCST level list at 0, the icon overlay at 1, the
	 * unpressed layer at 2 and the pressed layer at 3. When pressed with scstLevel 0, the scene
	 * and assign levels go into nested level lists.
	 */
	protected final void setIconLevels(int scstLevel, int sceneLevel, int assignLevel, int outerLevelA, 
			int innerLevelA, int outerLevelB, int innerLevelB, int outerLevelC, int innerLevelC, 
			int outerLevelD) {
		
		// prepare drawables
		prepareDrawables();
		// This local shadows the field; it is the current state's layer, not the state list
		// itself.
		LayerDrawable stateDrawable = (LayerDrawable) this.stateDrawable.getCurrent();
		
		// acquire layers
		LevelListDrawable scstLayer = (LevelListDrawable) stateDrawable.getDrawable(0);
		LayerDrawable overlay = (LayerDrawable) stateDrawable.getDrawable(1);
		
		// configure SCST layer
		LayerDrawable target;
		if (button.isPressed()) {
			scstLayer.setLevel(scstLevel);
			
			if (scstLevel == 0) {
				LevelListDrawable sceneLayer = (LevelListDrawable) scstLayer.getCurrent();
				sceneLayer.setLevel(sceneLevel);
				LevelListDrawable assignLayer = (LevelListDrawable) sceneLayer.getCurrent();
				assignLayer.setLevel(assignLevel);
			}
			
			// configure SCST icon overlay
			updateScstIcon(overlay, outerLevelA, scstLevel, innerLevelA);
			
			// acquire pressed level
			target = (LayerDrawable) stateDrawable.getDrawable(3);
		} else {
			// When unpressed, assignLevel drives layer 0 directly.
			scstLayer.setLevel(assignLevel);
			
			// configure SCST icon overlay
			updateScstIcon(overlay, outerLevelA, scstLevel, innerLevelA);
			
			// acquire unpressed layer
			target = (LayerDrawable) stateDrawable.getDrawable(2);
		}		
		
		// configure interior layers
		setLevels(target, outerLevelB, innerLevelB, outerLevelC);
	}

	/**
	 * parameters[0] must be the label and parameters[1] the ChannelColor, otherwise the casts
	 * fail.
	 */
	@Override public void refresh(Object... parameters) {
		super.refresh(parameters);
		setLabel((String) parameters[0]);
		setColor((ChannelColor) parameters[1]);
		refresh();
	}
	
	/**
	 * When scstLevel is 0, the exchange slot of the icon's current layer is replaced by the bucket
	 * cap chosen by iconLevel and orientation.
	 */
	private final void updateScstIcon(LayerDrawable overlay, int onLevel, int scstLevel, 
			int iconLevel) {

		// configure SCST background
		if (overlay.getDrawable(0) instanceof LevelListDrawable) {		
			((LevelListDrawable) overlay.getDrawable(0)).setLevel(onLevel);
		}
		
		// configure SCST icon overlay
		LevelListDrawable icon = (LevelListDrawable) overlay.getDrawable(1);
		icon.setLevel(scstLevel);
		
		// update SCST overlay
		if (scstLevel == 0) {

			// acquire resource
			int resourceId;
			// Needs bindViews to have run first so both bucket sets exist.
			if (RuntimeConfig.isPortrait()) {
				resourceId = portraitBuckets.getCapResId(iconLevel);
			} else {
				resourceId = landscapeBuckets.getCapResId(iconLevel);
			}
			Drawable drawable = view.getResources().getDrawable(resourceId);
			
			// pre-API-level-14 devices: take over the bounds of the replaced layer
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) drawable.setBounds(((LayerDrawable)
					icon.getCurrent())
					.findDrawableByLayerId(R.id.dynamic_scst_icon_exchange).getBounds());
			
			// set drawable
			((LayerDrawable) icon.getCurrent())
					.setDrawableByLayerId(R.id.dynamic_scst_icon_exchange, drawable);
		}
	}
	
	/**
	 * outerLevelB selects a layer in target layer 0, and the first child of that layer takes
	 * innerLevelB. The first child of target layer 1 takes outerLevelC.
	 */
	private final void setLevels(LayerDrawable target, int outerLevelB, int innerLevelB, 
			int outerLevelC) {
		
		// configure interior layers
		LevelListDrawable outerLevel = (LevelListDrawable) target.getDrawable(0);
		outerLevel.setLevel(outerLevelB);

		LevelListDrawable midLevel = (LevelListDrawable) 
				((LayerDrawable) outerLevel.getCurrent()).getDrawable(0);
		midLevel.setLevel(innerLevelB);
	
		LevelListDrawable innerLevel = (LevelListDrawable) 
				((LayerDrawable) target.getDrawable(1)).getDrawable(0);
		innerLevel.setLevel(outerLevelC);
	}
	
	protected int getStateOrdinal() {
		return displayState.ordinal();
	}	
}
