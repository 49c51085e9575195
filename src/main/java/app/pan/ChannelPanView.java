/*
 * Drives a draggable pan cap for one channel: it resolves which channel it shows, subscribes the
 * pan and color addresses, sizes the cap's frames on layout, and passes drags to a
 * TopicSubscription and the cache. createChangeList sets boundValue from the pan entry and applies
 * its range to the cap if one is bound; otherwise bindViews applies it, so either call order
 * works. Values arrive through refresh(Object...) and are painted by refresh(), which needs
 * bindViews to have set capView. hide removes the layout listener that bindViews adds.
 */
package app.pan;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.velrario.android.control.androidextended.views.paramcontroller.PanCapMoveable;
import com.velrario.android.control.androidextended.views.paramcontroller.PanScale;
import com.velrario.android.control.androidextended.views.paramcontroller.PanViewScale;
import com.velrario.android.control.app.xairq.R;

import appcore.AppComponents;
import app.assignments.McaManager;
import app.assignments.McaManager.GroupState;
import app.assignments.McaManager.McaId;
import app.binding.SourcedBinding;
import app.alberix.AlbeRixState;
import app.mixer.ChannelColor;
import app.mixer.ChannelPaths;
import app.mixer.Parameter;
import app.dialogs.PanSliderDialog;
import app.network3.TopicSubscription;
import app.pager.FragmentHost;
import app.scale.PanScaleModel;
import app.util.Texts;
import choice.CheckableBinding;
import ui.callbacks.Movable;
import ui.callbacks.SelectionListener;
import wifi.ConnectivityTracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class ChannelPanView extends CheckableBinding implements SelectionListener {

	private static final ColorFilter alertFilter = new PorterDuffColorFilter(Color.parseColor("#88FF1100"), PorterDuff.Mode.MULTIPLY);

	private static final ColorFilter dimFilter = new PorterDuffColorFilter(Color.parseColor("#80CCCCCC"), PorterDuff.Mode.SRC_OVER);

	/**
	 * Offset of the first bus in the backend's index space. Bus n maps to firstBusIndex + n - 1,
	 * so bus 1 maps to firstBusIndex itself.
	 */
	private static final int firstBusIndex = AppComponents.getInstance().getBackend().firstIndexOf("BUS");

	/**
	 * Entry positions: the pan address, the channel color address, and the MCA mode entry that
	 * switches the pan target to a group's input.
	 */
	final protected int indexPan = 0;
	final protected int indexColor = 1;
	final protected int indexMcaMode = 2;

	/**
	 * Chooses between the per-bus send pan path, with the channel's own config for color, and the
	 * fader path, with the selected bus's config for color.
	 */
	private final boolean mixMode;

	private final boolean linked;

	final AppComponents app = AppComponents.getInstance();
	AlbeRixState albeRix = AlbeRixState.getInstance();	
	private final McaManager mixConfig = AppComponents.getInstance().getEventBus().findModule(McaManager.class);
	/**
	 * Gets the pan and color addresses on each build and a normalized value on each drag, and is
	 * unsubscribed in onSelected.
	 */
	private final TopicSubscription dispatcher = new TopicSubscription();

	/**
	 * Never changed in this class, so with no MCA a linked position maps directly to that channel
	 * index.
	 */
	private int baseIndex = 0;

	private boolean active;

	private boolean dirty;

	private PanScale panScale;
	private FrameLayout panFrame;
	private FrameLayout capFrame;
	private LinearLayout containerLayout;

	private SourcedBinding helper;
	private int alpha;

	private boolean ready;
	protected PanCapMoveable capView;
	/**
	 * Cap frame width for which the track bounds were last set; starting at 1 makes the first real
	 * layout set them.
	 */
	private int lastWidth = 1;
	/**
	 * Pan parameter whose min and max set the cap's range; replaced only when the pan entry's
	 * parameter differs.
	 */
	private Parameter boundValue;
	protected Drawable capBackground;
	String mixPath = null;
	PanViewScale scaleView = null;

	protected int panValue;

	private int linkIndex;

	/**
	 * Holds -1 when no channel is resolved, in which case refresh hides the cap.
	 */
	private int channelIndex;

	protected ChannelColor capColor;

	protected McaManager.GroupState inputType;

	protected boolean visible;

	protected String basePath;
	
	String linkedBasePath = null;

	String colorPath = null;

	/**
	 * When linked, index is a position within the current assignment and is resolved to a channel.
	 * Otherwise it is the channel index itself. A channelIndex of -1 means no channel, which
	 * leaves basePath null.
	 */
	public ChannelPanView(int index, boolean isLinked, boolean isMixMode) {
		super(null, null, null, null, 0, null);

		alpha = 255;
		active = true;
		dirty = false;
		ready = true;

		linked = isLinked;
		if(linked)
		{
			linkIndex = index;
			channelIndex = resolveChannelIndex(linkIndex);
		}
		else
		{
			channelIndex = index;
		}
		mixMode = isMixMode;

		// Seven entries are added in a fixed order, so indexPan, indexColor and indexMcaMode point
		// at the first three. The sixth is the fixed fdrmute address, with its format taken from
		// the backend.
		addEntry(null, null, false);
		addEntry(null, null, false);
		addEntry(null, null, true);
		addEntry(null, null, false);
		addEntry(null, null, true);

		addEntry("/config/linkcfg/fdrmute", app.getBackend().match("/config/linkcfg/fdrmute", false).getFormat(), false);
		addEntry(null, null, false);

		if(channelIndex!=-1)
		{
			basePath = app.getBackend().indexPrefix(channelIndex);
		}
		else
		{
			basePath = null;
		}

		view = null;
		capView = null;
		panValue = 0;
		capColor = ChannelColor.BK;
		inputType = GroupState.SINGLE_INPUT;
		visible = true;
		value = new Integer[]{0,0};
	}

	/**
	 * Works out the pan target, then rewrites the pan and color entries. A result list is made
	 * only for a vital or build call, and mergeChanges runs before and after the rewrite.
	 */
	@Override
	protected List<Pair<String, Boolean>> createChangeList(final boolean isVital, boolean doBuild)
	{
		List<Pair<String, Boolean>> result = null;
		if(isVital || doBuild)
		{
			result = new ArrayList<Pair<String, Boolean>>();
		}

		result = mergeChanges(result, false);

		String address = null;
		// In MCA mode, a group with exactly one input pans that input; any other count leaves
		// address null, so no color entry is set.
		if(entries.get(indexMcaMode)!=null && entries.get(indexMcaMode).first != null)
		{
			if(mixConfig.getInputs(channelIndex).size()==1)
			{
				address = mixConfig.getInputs(channelIndex).first(); 
			}
		}
		else
		{
			// Linked views re-resolve on every build because the assignment may have changed since
			// construction. basePath is only replaced when the position still maps to a channel.
			if(linked)
			{
				if((channelIndex = resolveChannelIndex(linkIndex))!=-1)
				{
					basePath = app.getBackend().indexPrefix(channelIndex);
				}
			}
			address = basePath;
		}
		
		// Cleared so that paths from an earlier build never outlive a build that finds no address.
		mixPath = null;
		linkedBasePath = null;
		colorPath = null;

		String colorAddress = null;
		if(address != null)
		{
			if(mixMode)
			{
				linkedBasePath = app.getBackend().partnerPrefix(address);
				int selectedBus = albeRix.getPrimaryBus();
				// Bus 0 means none, so no send path is built; bus 3 gives address + "/mix/" +
				// Texts.padNumber(3, 2) + "/pan".
				if(selectedBus > 0)
				{
					mixPath = address+"/mix/"+ Texts.padNumber(selectedBus, 2) + "/pan";
				}
				colorPath = ChannelPaths.buildConfigPath(app.getBackend().parseIndex(address));
			}
			else
			{
				linkedBasePath = app.getBackend().partnerPrefix(address);
				mixPath = address+"/mix/fader";
				// Outside mix mode the color comes from the selected bus's config, so primary bus
				// 2 uses firstBusIndex + 1.
				colorPath = ChannelPaths.buildConfigPath(albeRix.getPrimaryBus()+firstBusIndex-1);
			}
			colorAddress = address+"/config/color";
		}

		// The pan address and the scale view come from PanSliderDialog, and onChanged writes drag
		// values to that scale.
		mixPath = PanSliderDialog.getPanName();
		scaleView = PanSliderDialog.getPanView();
		dispatcher.setAddresses(mixPath, colorPath);
		
		setEntry(indexPan, mixPath, null, true);
		Parameter tmp = entries.get(indexPan).second;
		if(tmp!=null)
		{
			// The comparison avoids resetting the range and listener when a rebuild returns the
			// same parameter.
			if(boundValue==null || !boundValue.equals(tmp))
			{
				boundValue = tmp;
				// Without a bound cap, bindViews sets the range and listener later.
				if(capView!=null)
				{
					capView.setRange(boundValue.getMin(), boundValue.getMax());
					capView.setOnValueChangeListener(this);
				}
			}
		}
		setEntry(indexColor, colorAddress, null, true);

		result = mergeChanges(result, true);

		if(shown && doBuild)
		{
			AppComponents.getInstance().getDataModel().updateSubscriptions(this, result);
		}
		
		return result;
	}

	@Override
	public void bindViews(View... views) {
		super.bindViews(views);
		value= new Integer[]{0,0};
		ready = true;

		capView = (PanCapMoveable) view;
		if(capView!=null)
		{
			helper = new SourcedBinding((FragmentHost) capView.getContext());
			// extraViews must hold the scale, pan frame, cap frame and container in this order.
			panScale = (PanScale) extraViews.get(0);
			panFrame = (FrameLayout) extraViews.get(1);
			capFrame = (FrameLayout) extraViews.get(2);
			containerLayout = (LinearLayout) extraViews.get(3);
			capView.setTextColor(Color.BLACK);

			capBackground = capFrame.getBackground();
			final Rect padding = new Rect();
			capBackground.getPadding(padding);

			// The cap image's intrinsic size sets the pan frame's height and the cap frame's side
			// margins.
			Drawable capDrawable = capView.getResources().getDrawable(R.drawable.ed_pan_cap);
			final int capW = capDrawable.getIntrinsicWidth();
			final int capH = capDrawable.getIntrinsicHeight();
			panScale.setScaleModel(new PanScaleModel(capBackground, panFrame, capH));
			Paint.Align align = Paint.Align.RIGHT;

			// One listener is made per instance and reused across rebinds.
			if(layoutListener==null)
			{
				layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// Skips passes while the cap is being dragged, unless the last pass
						// changed a size. Each change sets enabled, so one more pass confirms the
						// layout, and a pass with no change leaves it false.
						if(capView!=null && (!capView.isDragging() || enabled))
						{
							enabled = false;
							ViewGroup.LayoutParams params = panFrame.getLayoutParams();
							int width = containerLayout.getWidth();
							if(params.width!=width||params.height!=capH)
							{
								params.width=width;
								params.height=capH;
								panFrame.setLayoutParams(params);
								panScale.invalidate();
								enabled = true;
							}
							if(capFrame.getWidth() != lastWidth)
							{
								capView.setTrackBounds(capFrame.getWidth(), padding.right, padding.left);
								capView.setLayoutParams(capView.getLayoutParams());
								lastWidth = capFrame.getWidth();
								enabled = true;
							}
							// Each margin is half the cap width less the background padding on
							// that side: a 40 px cap with 6 px right padding gives a right margin
							// of 14.
							int capHalf = capW/2;
							ViewGroup.MarginLayoutParams mparams = (ViewGroup.MarginLayoutParams) capFrame.getLayoutParams();
							int newR = capHalf-padding.right;
							int newL = capHalf-padding.left;
							if(newR != mparams.rightMargin || newL != mparams.leftMargin)
							{
								mparams.rightMargin = newR;
								mparams.leftMargin =  newL;
								capFrame.setLayoutParams(mparams);
								enabled = true;
							}
							refresh();
						}
					}

				};
			}
			
			addLayoutListener(containerLayout);
			// The range is applied here only if createChangeList has already found the pan
			// parameter.
			if(boundValue!=null)
			{
				capView.setRange(boundValue.getMin(), boundValue.getMax());
				capView.setDragEnabled(true);
				capView.setOnValueChangeListener(this);
			}
		}
	}

	protected int getValue() {
		return panValue;
	}

	protected int getInputTypeOrdinal() {
		return inputType.ordinal();
	}

	/**
	 * Takes value, color and group state at positions 0 to 2, with nulls replaced in place by 0,
	 * BK and SINGLE_INPUT. The group state is written only when its ordinal differs.
	 */
	@Override
	public void refresh(Object... params) {
		if(params[0]==null) params[0]=0;
		if(params[1]==null) params[1]=ChannelColor.BK;
		if(params[2]==null) params[2]=McaManager.GroupState.SINGLE_INPUT;

		setValue((Integer) params[0]);
		setCapColor((ChannelColor) params[1]);
		GroupState tmpParam = (GroupState) params[2];
		if(!(getInputTypeOrdinal()==tmpParam.ordinal()))
			setInputType((GroupState) params[2]);
		refresh();
	}

	/**
	 * Maps a position within the initial MCA's inputs, in the TreeSet's sorted order, to a backend
	 * channel index. With 3 inputs, positions 0 and 1 are found by iterating, 2 through last(),
	 * and 3 or more give -1; an empty set gives -1 for position 0. With no MCA the result is
	 * baseIndex + index.
	 */
	protected int resolveChannelIndex(int index) {
		int result = -1;
		McaId mca = mixConfig.getInitialMca();
		if(mca == McaId.NO_MCA)
			result = baseIndex+index;
		else {
			TreeSet<String> inputs = mixConfig.getInputs(mca.ordinal()-1);
			if(index < inputs.size()-1) {
				Iterator<String> i = inputs.iterator();
				int count= 0;
				while(i.hasNext()) {
					if(count==index)
						return app.getBackend().parseIndex(i.next());
					i.next();
					count++;
				}
			} else if(index==inputs.size()-1) {
				result = app.getBackend().parseIndex(inputs.last());
			} else
				result = -1;
		}
		return result;
	}

	/**
	 * Stores the inverse of the given color, not the color itself.
	 */
	public void setCapColor(ChannelColor capColor) {
		this.capColor = ChannelColor.toInverse(capColor);
	}

	public void setValue(int valueFinal) {
		panValue = valueFinal;
	}

	public void setInputType(GroupState groupState) {
		inputType = groupState;
	}

	@Override
	public void release() {
		capView = null;
		panScale = null;
		panFrame = null;
		capFrame = null;
		containerLayout = null;
		capBackground = null;
		super.release();
	}

	/**
	 * Removes the layout listener, which bindViews adds.
	 */
	@Override
	public void hide() {
		shown = false;
		removeLayoutListener(containerLayout);
	}

	@Override
	public void show() {
		shown = true;
		containerLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onSelected(int pos) {
		// Drops the dispatcher's subscriptions once the cap's value is committed.
		dispatcher.unsubscribe();
	}

	/**
	 * Runs on each cap move. The dialog's scale is redrawn only while connected. The pan parameter
	 * comes from the entry or, failing that, from a backend match, and nothing is sent when
	 * neither yields one.
	 */
	@Override
	public void onChanged(Movable m, int oldValue, int value) {
		if(scaleView != null && ConnectivityTracker.getInstance().isAvailable())
		{
			scaleView.setIntValue(value);
			scaleView.invalidate();
		}

		if(entries.get(indexPan)!=null)
		{ 
			Parameter p = entries.get(indexPan).second;
			if(p==null && (p = app.getBackend().match(entries.get(indexPan).first, false).getFormat())==null)
				return;
			// The dispatcher receives the value normalized by the pan parameter.
			dispatcher.update(p.toNormalized(value));
			// The cache and panValue are updated only while connected, but the dispatcher is updated
			// regardless.
			if(ConnectivityTracker.getInstance().isAvailable())
			{ 
				Pair<String, Parameter> param = entries.get(indexPan);
				if(param != null)
				{
					app.getCache().put(param.first, value);
					panValue = value;
				}
			}
		}
	}

	/**
	 * The cap shows panValue only for a single input on a resolved channel and is hidden
	 * otherwise; capView must already be bound.
	 */
	@Override
	public void refresh() {
		if(!(	getInputTypeOrdinal() == GroupState.SINGLE_INPUT.ordinal() &&
				channelIndex != -1))
		{
			capView.setVisibility(toVisibility(false));	
		}
		else
		{
			capView.setIntValue(getValue());
			capView.setVisibility(toVisibility(true));
		}
	}

	/**
	 * INVISIBLE keeps the cap's space, so the layout does not shift when the cap hides.
	 */
	protected int toVisibility(boolean visible) {
		return (visible) ? View.VISIBLE : View.INVISIBLE;
	}
}
