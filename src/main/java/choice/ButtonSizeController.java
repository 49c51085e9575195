/*
 * Sizes a bound compound button by screen orientation and holds colour, label and selected-index
 * state for subclasses. A static block registers two named bucket layouts when the class is
 * initialised, and bindViews and refresh look up the portrait or landscape one on each call,
 * applying its adjusted bucket as the button height. Subclasses read the state through the
 * protected getters, while setLeftEntry and setRightEntry overwrite the two entries set up by the
 * constructor. After release the button is gone and refresh does nothing.
 */
package choice;

import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;

import app.binding.SourcedBinding;
import app.mixer.ChannelColor;
import app.mixer.Parameter;
import appcore.RuntimeConfig;
import layout.BucketContainer;

public abstract class ButtonSizeController extends CheckableBinding {

	static {
		// Each override maps a bucket index to a height in dp, scaled by density and truncated by
		// the int cast; with density 2.0, portrait bucket 2 gives 64 × 2 = 128 px.
		RuntimeConfig.registerLayout("portraitScstButtonBucketsY", new BucketContainer(true, true, 1,
				new int[] { 0, 479, 639, 959, 1199 }) {

			@Override
			protected int adjustBucket(int bucket) {
				switch (bucket) {
				case 0:
				case 1:
					return (int) (52 * RuntimeConfig.getDensity());
				case 2:
					return (int) (64 * RuntimeConfig.getDensity());
				case 4:
					return (int) (88 * RuntimeConfig.getDensity());
				case 5:
					return (int) (76 * RuntimeConfig.getDensity());
				}
				// Bucket 3 and any index not listed reach this line, so in portrait they get the
				// same 52 dp as buckets 0 and 1.
				return (int) (52 * RuntimeConfig.getDensity());
			}
		});

		RuntimeConfig.registerLayout("landscapeScstButtonBucketsY", new BucketContainer(false, true, 2, new int[] { 0,
				479, 639, 959, 1199 }) {

			@Override
			protected int adjustBucket(int bucket) {
				switch (bucket) {
				case 0:
				case 1:
					return (int) (42 * RuntimeConfig.getDensity());
				case 2:
					return (int) (50 * RuntimeConfig.getDensity());
				case 3:
					return (int) (68 * RuntimeConfig.getDensity());
				case 4:
					return (int) (84 * RuntimeConfig.getDensity());
				case 5:
					return (int) (100 * RuntimeConfig.getDensity());
				}
				// In landscape only indices outside 0 to 5 reach this fallback, which gives 52 dp,
				// not the 42 dp used for buckets 0 and 1.
				return (int) (52 * RuntimeConfig.getDensity());
			}
		});
	}

	/**
	 * These positions match the name entry added by the super constructor and the level entry
	 * added next.
	 */
	final protected int leftIndex = 0;
	final protected int rightIndex = 1;

	protected ChannelColor color;
	protected int selectedIndex;
	protected String label;
	protected StateListDrawable stateDrawable;
	protected CompoundButton button;
	protected ViewTreeObserver.OnGlobalLayoutListener layoutListener2 = null;

	/**
	 * Binds a compound button whose height is taken from the buckets based on
	 * the screen-size.
	 * Entry 0 is the name and entry 1 the level; colorChoice and colorParam are not stored, and
	 * setLeftEntry and setRightEntry replace entries 0 and 1.
	 */
	protected ButtonSizeController(String nameChoice, Parameter nameParam, String colorChoice, Parameter colorParam,
			String levelChoice, Parameter levelParam, CompoundButton associatedView, Object value, int checkIndex,
			SourcedBinding source) {
		super(nameChoice, nameParam, associatedView, value, checkIndex, source);
		addEntry(levelChoice, levelParam, false);

		button = associatedView;
		stateDrawable = null;
		// Defaults give the colour getters a value to read before setColor or setLabel is called.
		color = ChannelColor.BK;
		selectedIndex = 0;
		label = "";

	}

	protected int getBackgroundColor() {
		return color.getBackground();
	}

	protected int getColorOrdinal() {
		return color.ordinal();
	}

	protected int getSelectedIndex() {
		return selectedIndex;
	}

	protected String getLabel() {
		return label;
	}

	protected int getTextColor() {
		return color.getForeground();
	}

	public void setColor(ChannelColor color) {
		this.color = color;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Sets the current entry of the right button based on the associated name
	 * and value.
	 */
	public void setRightEntry(String right, Parameter value) {
		setEntry(rightIndex, right, value, true);
	}

	/**
	 * Sets the current entry of the left button based on the associated name
	 * and value.
	 */
	public void setLeftEntry(String left, Parameter value) {
		setEntry(leftIndex, left, value, true);
	}

	@Override
	public void bindViews(View... args) {
		button = (CompoundButton) args[0];

		if (button != null) {
			// The cast requires the button background to be a StateListDrawable; any other
			// drawable type throws ClassCastException here.
			stateDrawable = (StateListDrawable) button.getBackground();

			// Orientation is read on every bind, so a rebind after rotation picks the matching
			// bucket layout.
			if (RuntimeConfig.isPortrait()) {
				button.setHeight(RuntimeConfig.getLayout("portraitScstButtonBucketsY").getAdjustedBucket(false));
			} else {
				button.setHeight(RuntimeConfig.getLayout("landscapeScstButtonBucketsY").getAdjustedBucket(false));
			}
		}
		super.bindViews(args);
	}

	/**
	 * Re-applies the button height for the current orientation.
	 */
	@Override
	public void refresh(Object... values) {
		// The values passed in are not used; only the height is reapplied.
		if (button != null) {
			if (RuntimeConfig.isPortrait()) {
				button.setHeight(RuntimeConfig.getLayout("portraitScstButtonBucketsY").getAdjustedBucket(false));
			} else {
				button.setHeight(RuntimeConfig.getLayout("landscapeScstButtonBucketsY").getAdjustedBucket(false));
			}
		}
	}

	@Override
	public void release() {
		// References are cleared before the base release runs.
		button = null;
		stateDrawable = null;
		super.release();
	}
}
