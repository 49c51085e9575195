/*
 * Binds a pan scale view to one channel's pan on the currently selected mix bus, and opens a pan
 * slider popup when the view is clicked. createChangeList rebuilds the single subscribed address
 * from the channel prefix and the primary bus each time, and clears it when the bus selection is
 * not linked. refresh(Object...) pushes each received value into the scale. Slot-based items
 * resolve their channel again from the mca inputs on every change list.
 */
package app.pan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;

import com.velrario.android.control.androidextended.views.paramcontroller.PanViewScale;
import com.velrario.android.control.app.xairq.R;

import app.assignments.McaManager;
import app.jalrator.PanSliderFragment;
import app.alberix.AlbeRixState;
import app.panbinding.PanBinder;
import app.scale.PanScaleModel;
import app.util.Texts;
import appcore.AppComponents;
import choice.CheckableBinding;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class PanControl extends CheckableBinding {

	/**
	 * This is the only entry slot, and it holds the pan address.
	 */
	protected final int baseIndex = 0;

	/**
	 * reference to the app core for backend access
	 */
	final AppComponents app = AppComponents.getInstance();

	/**
	 * state of the selected mix bus
	 */
	AlbeRixState albeRix = AlbeRixState.getInstance();

	/**
	 * the mca assignment state
	 */
	private final McaManager mcaManager = AppComponents.getInstance().getEventBus().findModule(McaManager.class);

	/**
	 * address prefix of the assigned channel
	 */
	protected String path;

	/**
	 * the background drawable, for level-transforming
	 */
	protected Drawable background;

	
	/**
	 * Added to the slot index only when no initial mca is set. It is 0 while the constructor runs.
	 */
	private int slotOffset = 0;
	
	
	/**
	 * the pan slider popup
	 */
	private PanSliderFragment popup;

	/**
	 * the popup view
	 */
	View popupView;

	/**
	 * The last value written to the scale by setSliderValue.
	 */
	int sliderValue;

	/**
	 * the zero-based internal mca index
	 */
	private int mcaIndex;

	private final boolean slotBased;

	private int slotIndex;
	
	private final PanBinder panBinder;


	// -------------------------------------------------------------------------------
	// constructors
	// -------------------------------------------------------------------------------

	public PanControl(int index, boolean slotBased, PanBinder panBinder) {
		super(null, null, null, null, 0, null);
		this.slotBased = slotBased;
		// A slot that resolves to no channel leaves path null, so no pan address is built.
		if(slotBased) {
			this.slotIndex = index;
			this.mcaIndex = resolveMcaIndex(index);
		}
		else {
			this.mcaIndex = index;
		}
		if(mcaIndex != -1) {
			path = app.getBackend().indexPrefix(mcaIndex);
		}
		else {
			path = null;
		}
		background = null;
		this.panBinder = panBinder;

	}

	// -------------------------------------------------------------------------------
	// fields
	// -------------------------------------------------------------------------------

	private final static int firstBusIndex = AppComponents.getInstance().getBackend().firstIndexOf("BUS");

	@Override
	protected List<Pair<String, Boolean>> createChangeList(boolean needChangeList, boolean send) {
		// The bus list is refreshed before the primary bus is read. Example: primary bus 4 gives
		// "/mix/04".
		albeRix.refreshBusList();
		final String pfx = "/mix/" + Texts.padNumber(albeRix.getPrimaryBus(), 2);

		List<Pair<String, Boolean>> changeList = null;
		if (needChangeList || send) {
			changeList = new ArrayList<Pair<String, Boolean>>();
		}
		changeList = mergeChanges(changeList, false);

		/*
		 * a slot-based item resolves its index again from the slot index.
		 */
		if(slotBased) {
			// If re-resolving gives -1, mcaIndex becomes -1 but path keeps its previous prefix,
			// and the address is still built from it.
			if((mcaIndex = resolveMcaIndex(slotIndex))!=-1) {
				path = app.getBackend().indexPrefix(mcaIndex);
			}
		}
		String sliderAddress = path;

		// The address is null, which clears the pan entry, unless the selected bus is linked and a
		// channel path exists.
		// Otherwise it is path + "/mix/" + mix index + "/pan".
		sliderAddress = (albeRix.isSelectionLinked() && sliderAddress != null) ? (sliderAddress +  pfx + "/pan") : null;
		// This is written on every call, so unlinking the selection replaces the pan address with
		// null. Example: path P and bus 4 give P + "/mix/04/pan".
		setEntry(baseIndex, sliderAddress, null, true);
		changeList = mergeChanges(changeList, true);
		// Subscriptions are pushed to the data model only while the control is shown.
		if (shown && send) {
			AppComponents.getInstance().getDataModel().updateSubscriptions(PanControl.this, changeList);
		}
		return changeList;
	}

	/**
	 * Does nothing without a background, which bindViews takes from the view and which may be
	 * missing.
	 */
	protected final void setBackgroundLevel(int lvl) {
		if (background != null) {
			background.setLevel(lvl);
		}
	}

	/*
	 * sets a slot indirection index offset; only allowed for slot-based items.
	 */
	public void setSlotOffset(int offset) {
		if(!slotBased) {
			throw new IllegalStateException("A non-slot-based ui item cannot be configured to have a slot indirection index offset! index="+mcaIndex + ", slotIndex=" + slotIndex);		
		}
		slotOffset = offset;
	}
	
	/**
	 * Without an initial mca the result is slotOffset + i. Otherwise it is the channel of the i-th
	 * smallest input of that mca, or -1 when i lies outside the set.
	 */
	protected int resolveMcaIndex(int i) {
		final McaManager.McaId initialMca = mcaManager.getInitialMca();
		if(initialMca == McaManager.McaId.NO_MCA) {
			return slotOffset+i;
		}
		final TreeSet<String> inputs = mcaManager.getInputs(initialMca.ordinal()-1);
		if(i < inputs.size()-1) {
			int j = 0;
			final Iterator<String> ii = inputs.iterator();
			while (ii.hasNext()) {
				if(j==i) {
					return app.getBackend().parseIndex(ii.next());
				}
				ii.next();
				j++;
			}
		}
		else if(i == inputs.size()-1) {
			return app.getBackend().parseIndex(inputs.last());
		}
		return -1;
	}

	public void setSliderValue(int i) {
		// Requires the bound view to be a PanViewScale; invalidate makes it redraw with the new
		// value.
		this.sliderValue = i;
		((PanViewScale) view).setIntValue(sliderValue);
		((PanViewScale) view).invalidate();
	}

	@Override
	public void bindViews(View... vi) {
		super.bindViews(vi);

		if (view != null) {
			final PanViewScale scale = (PanViewScale) view;

			// An alpha of 160 out of 255 draws the background partly transparent.
			background = view.getBackground();
			if (background != null) {
				background.setAlpha(160);
			}

			scale.setScaleModel(
					new PanScaleModel(null, null,
							34));
			// Each click inflates a new popup view and binds it to the current channel index and
			// the current pan address, which is null while the selection is unlinked.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final LayoutInflater inflater = (LayoutInflater) view.getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					popupView = inflater.inflate(R.layout.panslider_pan_slider_section, null, false);
					panBinder.bind(popupView, mcaIndex, entries.get(baseIndex).first, scale);
					// The popup controller is looked up by class on each click, then given the new
					// view and attached.
					popup = (PanSliderFragment) AppComponents.getInstance().getPresenterRegistry()
							.findViewController(PanSliderFragment.class);
					popup.bind(null, popupView);
					popup.attach();
				}
			});
		}
	}

	@Override
	public void refresh(Object... os) {
		// A missing value counts as 0 and is shown, while -1 leaves the slider unchanged.
		if (os[baseIndex] == null) {
			os[baseIndex] = 0;
		}
		if ((Integer) os[baseIndex] != -1) {
			setSliderValue((Integer) os[baseIndex]);
		}
	}

	@Override
	public void release() {
		// The popup controller is looked up and detached on every release, whether or not this
		// control opened it.
		if (panBinder != null) {
			panBinder.unbind();
		}
		this.popupView = null;
		background = null;
		PanSliderFragment p = (PanSliderFragment) AppComponents.getInstance().getPresenterRegistry()
				.findViewController(PanSliderFragment.class);
		p.detach();

		super.release();
	}

	@Override
	public void hide() {
		shown = false;
	}

	@Override
	public void show() {
		shown = true;
	}

	@SuppressLint("NewApi")
	@Override
	public void refresh() {
		// isSelectionLinked is read before refresh(false). Unless the selected bus is linked, the
		// background drops to level 0.
		boolean linked = albeRix.isSelectionLinked();
		albeRix.refresh(false);
		if (!linked) {
			setBackgroundLevel(0);
		}
		// setBackground exists only from Jelly Bean on, so older versions use
		// setBackgroundDrawable; that split is why the NewApi lint is suppressed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackgroundDrawable(background);
		} else {
			view.setBackground(background);
		}

		// The bus list is refreshed again after the background is reapplied.
		albeRix.refreshBusList();
	}

}
