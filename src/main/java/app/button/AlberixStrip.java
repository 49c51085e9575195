/*
 * Shows the selected bus as a strip: its color as the background level, a cap icon, the bus
 * number, its name and, when the selection is linked, the partner bus number and label.
 * createChangeList derives the subscribed name, linked-name, color and config addresses from
 * AlbeRixState. refresh(Object...) stores incoming values, falling back to channel short labels,
 * and refresh() repaints every view from those fields. bindViews must run before either refresh,
 * because both paint through view, stripBackground, extraViews and the shared cap drawables it
 * sets up. Tapping the strip opens the bus selection dialog through the SettingsLauncher, and
 * release dismisses and detaches it.
 */
package app.button;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Build;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrario.android.control.androidextended.ControlApplication;
import com.velrario.android.control.app.xairq.R;

import appcore.AppComponents;
import appcore.RuntimeConfig;
import app.jalrator.AlbeRixSelectionFragment;
import layout.BucketContainer;
import app.alberix.AlbeRixState;
import app.mixer.ChannelColor;
import app.mixer.ChannelPaths;
import app.mixer.MixerChannel;
import app.mixer.OnOff;
import app.mixer.Parameter;
import app.ui.fadercap.EmptyFaderCapDrawable;
import app.util.Texts;
import choice.CheckableBinding;
import ui.settings.SettingsLauncher;

import java.util.ArrayList;
import java.util.List;

public class AlberixStrip extends CheckableBinding {

	/**
	 * Positions in extraViews of the cap icon, the panel shown only while a bus is selected, the
	 * primary bus number and the linked bus number.
	 */
	protected final int iconIndex = 0;
	protected final int panelIndex = 1;
	protected final int valueIndex = 2;
	protected final int levelIndex = 3;

	protected final int portraitIconIndex = 0;
	protected final int landscapeIconIndex = 1;
	protected final int nameIndex = 2;
	protected final int colorIndex = 3;
	protected final int stripIndex = 4;
	protected final int leftTextIndex = 5;
	protected final int rightTextIndex = 6;
	
	/**
	 * bottomIndex is the LinearLayout whose gravity follows the link state, titleIndex holds the
	 * status text and statusIndex holds the linked bus label.
	 */
	protected final int bottomIndex = 7;
	protected final int titleIndex = 8;
	protected final int statusIndex = 9;

	/**
	 * Bus n maps to backend index firstBusIndex + n - 1.
	 */
	private static final int firstBusIndex = AppComponents.getInstance().getBackend().firstIndexOf("BUS");
	
	/**
	 * Shows the selection dialog on a tap and dismisses it in release, which checks it for null
	 * first.
	 */
	private final SettingsLauncher launcher;

	private AlbeRixSelectionFragment selectionDialog;

	AlbeRixState albeRix = AlbeRixState.getInstance();	


	/**
	 * Static, so every strip shares one pair of cap drawables, built by the first bindViews that
	 * has a view; updateIcon reads them, so it must not run before that.
	 */
	private static EmptyFaderCapDrawable portraitBuckets = null;
	private static EmptyFaderCapDrawable landscapeBuckets = null;
	
	/**
	 * The bound view's background, whose level selects the bus color; it is null before bindViews
	 * and after release.
	 */
	protected LevelListDrawable stripBackground;

	/**
	 * The constructor's defaults hold until refresh(Object...) delivers values: black color, empty
	 * name and label, OFF state, and channelValue 0 for the icon.
	 */
	protected ChannelColor busColor;

	protected int channelValue;

	protected String busName;

	protected String busLabel;

	protected OnOff busState;

	/**
	 * Entries are registered as 0 name, 1 linked name, 2 color and 3 config, and createChangeList
	 * rewrites them by these same indices, so the order of the addEntry calls must not change. The
	 * linked-name entry reuses the name range.
	 */
	public AlberixStrip(String nameAddr, String linkedNameAddr, Parameter range,
			String mixAddr, Parameter range2, String colorAddr,
			Parameter colorRange, String configAddr, Parameter configRange,
			LinearLayout alberixSelector, SettingsLauncher launcher) {
		super(nameAddr, range, alberixSelector, null, 0, launcher);
		addEntry(linkedNameAddr, range, false);
		addEntry(colorAddr, colorRange, false);
		addEntry(configAddr, configRange, false);
		stripBackground = null;
		busColor = ChannelColor.BK;
		channelValue = 0;
		busName = "";
		busLabel = "";
		busState = OnOff.OFF;
		this.launcher = launcher;
	}

	/**
	 * Rebuilds the four subscribed addresses from the current selection. A result list is made
	 * only when isVital or doBuild is set; otherwise null is passed on to mergeChanges.
	 */
	@Override
	protected List<Pair<String, Boolean>> createChangeList(boolean isVital, boolean doBuild)
	{
		albeRix.refreshBusList();
		int selected = albeRix.getPrimaryBus();
		String base = "/bus/" + Texts.padNumber(selected , 1);
		List<Pair<String, Boolean>> result = null;
		if(isVital || doBuild)
		{
			result = new ArrayList<Pair<String, Boolean>>();
		}
		// mergeChanges runs with false before the entries are rewritten and with true after, so it
		// sees each entry both as it was and as it becomes.
		result = mergeChanges(result, false);
		String linkedNameAddress = null;
		String nameAddress = null;
		String colorAddress = null;
		String configAddress = null;
		// With no bus selected, all four addresses stay null and the setEntry calls below clear
		// every entry.
		if(albeRix.hasSelectedBus())
		{
			nameAddress = base + "/config/name";
			colorAddress = base + "/config/color";
			// Config addresses use the backend index: with primary bus 3, the path is built for
			// firstBusIndex + 2.
			configAddress = ChannelPaths.buildConfigPath(albeRix.getPrimaryBus()+firstBusIndex-1);
			if(albeRix.isSelectionLinked())
			{
				// A linked selection also watches the next bus's name, so primary bus 3 puts bus
				// 4's name address in entry 1.
				String linkedBase = "/bus/"+ Texts.padNumber(selected + 1, 1);
				linkedNameAddress = linkedBase+"/config/name";
			}
		}
		setEntry(0, nameAddress, null, true);
		setEntry(2, colorAddress, null, true);
		setEntry(3, configAddress, null, true);
		setEntry(1, linkedNameAddress, null, true);
		
		result = mergeChanges(result, true);
		// Subscriptions reach the data model only while the strip is shown and a build was asked
		// for; hide and show toggle that flag.
		if(shown && doBuild)
		{
			AppComponents.getInstance().getDataModel().updateSubscriptions(this, result);
		}
		return result;
	}

	/**
	 * Needs stripBackground from bindViews. The level is the bus color ordinal, or 0 with no
	 * selection.
	 */
	protected final void setBackgroundLevel(int arg) {
		stripBackground.setLevel(arg);
	}

	/**
	 * A negative value hides the icon, which refresh uses when no bus is selected. Otherwise the
	 * value picks a cap resource from the portrait or landscape bucket set for the current
	 * orientation, and below API 16 the older setBackgroundDrawable is used.
	 */
	protected void updateIcon(int value) {
			ImageView socket = (ImageView) extraViews.get(iconIndex);
			if(value<0)
			{
				socket.setVisibility(toVisibility(false));
				return;
			}
			Drawable btnState;
			if(RuntimeConfig.isPortrait())
			{
				btnState = view.getResources().getDrawable(portraitBuckets.getCapResId(value));
			}
			else
			{
				btnState = view.getResources().getDrawable(landscapeBuckets.getCapResId(value));
			}
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				socket.setBackgroundDrawable(btnState);
			else
				socket.setBackground(btnState);
			socket.setVisibility(toVisibility(true));
	}

	/**
	 * The second argument is applied as the text color, which refresh passes as the bus color's
	 * foreground.
	 */
	protected void setValueText(int selected, int fgNameIndex) {
		((TextView)extraViews.get(valueIndex)).setText("" + selected);
		((TextView)extraViews.get(valueIndex)).setTextColor(fgNameIndex);
	}

	protected void setPanelVisible(boolean visible) {
		((LinearLayout)extraViews.get(panelIndex)).setVisibility(toVisibility(visible));
	}

	/**
	 * The text is written only when the selection is linked, but visibility is set on every call,
	 * so an unlinked strip hides the label.
	 */
	protected void setLevelLabel(boolean follower, int sourceValue,
			int fgNameIndex) {
		if(follower)
		{
			((TextView)extraViews.get(levelIndex)).setText("" + sourceValue);
			((TextView)extraViews.get(levelIndex)).setTextColor(fgNameIndex);
		}
		((TextView)extraViews.get(levelIndex)).setVisibility(toVisibility(follower));
	}

	protected void setStatusText(String sourceValue, int fgNameIndex) {
		((TextView)extraViews.get(titleIndex)).setText(sourceValue);
		((TextView)extraViews.get(titleIndex)).setTextColor(fgNameIndex);
	}

	protected void setLabelGravity(boolean follower) {
		// Linked strips align the bottom row to the right, vertically centered, and unlinked
		// strips center it; the params are set back so the layout picks up the change.
		int g = follower ? (Gravity.RIGHT | Gravity.CENTER_VERTICAL) : Gravity.CENTER;
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ((LinearLayout)extraViews.get(bottomIndex)).getLayoutParams();
		params.gravity = g;
		((LinearLayout)extraViews.get(bottomIndex)).setLayoutParams(params);
	}

	/**
	 * Same pattern as setLevelLabel: text only when linked, visibility on every call.
	 */
	protected void setBusLabelText(boolean follower, String busLabel,
			int fgNameIndex) {
		if(follower)
		{
			((TextView)extraViews.get(statusIndex)).setText(busLabel);
			((TextView)extraViews.get(statusIndex)).setTextColor(fgNameIndex);
		}
		((TextView)extraViews.get(statusIndex)).setVisibility(toVisibility(follower));
	}

	/**
	 * super.bindViews supplies view and extraViews; without a view nothing else is wired.
	 */
	@Override
	public void bindViews(View... views)
	{
		super.bindViews(views);
		if(view==null)
		{
			return;
		}

		if(portraitBuckets==null)
		{
			BucketContainer bb = RuntimeConfig.getLayout("scstIconsetPortraitBucketsX");
			portraitBuckets = new EmptyFaderCapDrawable(bb.getLinearBucket(), bb.getMetric());
		}		
		
		if(landscapeBuckets==null)
		{
			BucketContainer bb = RuntimeConfig.getLayout("scstIconsetLandscapeBucketsX");
			landscapeBuckets = new EmptyFaderCapDrawable(bb.getLinearBucket(), bb.getMetric());
		}		

		// The view background must be a LevelListDrawable, and it is drawn at alpha 160 out of
		// 255.
		stripBackground = (LevelListDrawable) view.getBackground();
		if(stripBackground!=null)
		{
			stripBackground.setAlpha(160);
		}

		((LinearLayout)view).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				// The panel is inflated on the first tap and reused on later taps until release
				// clears it.
				if(selectionPanel==null)
				{
					LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					selectionPanel = inflater.inflate(R.layout.top_level_alberix_selection, null, false);
				}
				// The fragment is looked up on every tap, then bound to the panel and attached
				// before the launcher shows the panel.
				selectionDialog = (AlbeRixSelectionFragment) AppComponents.getInstance().getPresenterRegistry().findViewController(AlbeRixSelectionFragment.class);
				selectionDialog.bind(null, selectionPanel);
				selectionDialog.attach();
				launcher.showSelectionDialog(selectionPanel);
			}

		});
	}

	View selectionPanel;

	/**
	 * When the strip bar exists it is shown or hidden as a whole; otherwise the two text views are
	 * toggled one by one. Their text colors are set in either case.
	 */
	protected void setNameVisibility(boolean follower, int fgColor) {
		LinearLayout bar = (LinearLayout) extraViews.get(stripIndex); 
		if(bar != null)
		{
			bar.setVisibility(toVisibility(follower));
		}
		else
		{
			extraViews.get(leftTextIndex).setVisibility(toVisibility(follower));
			extraViews.get(rightTextIndex).setVisibility(toVisibility(follower));
		}
		((TextView)extraViews.get(leftTextIndex)).setTextColor(fgColor);
		((TextView)extraViews.get(rightTextIndex)).setTextColor(fgColor);
	}

	/**
	 * The enum position doubles as the background level, so the LevelListDrawable's levels follow
	 * ChannelColor's declaration order.
	 */
	protected int getBusColorOrdinal() {
		return busColor.ordinal();
	}

	protected int getChannelValue() {
		return channelValue;
	}

	/**
	 * Takes name, linked label, color and on/off state at positions 0 to 3, so the array needs at
	 * least four elements. Nulls are replaced in the caller's array by empty strings, BK and OFF
	 * before use.
	 */
	@Override
	public void refresh(Object... params) {

		if(params[0]==null)
		{
			params[0] = "";
		}
		if(params[1]==null)
		{
			params[1] = "";
		}
		if(params[2]==null)
		{
			params[2] = ChannelColor.BK;
		}
		if(params[3]==null)
		{
			params[3] = OnOff.OFF;
		}
		// An empty name falls back to the channel's short label. For example, selected bus 2 reads
		// MixerChannel.values()[firstBusIndex + 1].
		if(((String) params[0]).equals(""))
		{
			String name = MixerChannel.values()[firstBusIndex + albeRix.getPrimaryBus()-1].getShortLabel();
			setBusName(name);
		}
		else
		{
			setBusName((String) params[0]);
		}
		// An empty label falls back the same way, using the secondary bus: secondary bus 4 reads
		// MixerChannel.values()[firstBusIndex + 3].
		if(((String) params[1]).equals(""))
		{
			String label = MixerChannel.values()[firstBusIndex + albeRix.getSecondaryBus()-1].getShortLabel();
			setBusLabel(label);
		}
		else
		{
			setBusLabel(((String) params[1]));
		}
		setBusColor((ChannelColor) params[2]);
		setBusState((OnOff) params[3]);
		refresh();
	}
	
	protected String getBusName() {
		return busName;
	}

	protected String getBusLabel()
	{
		return busLabel;
	}
	
	/**
	 * Returns busColor's foreground, which refresh uses as the text color throughout.
	 */
	protected int getBusColor() {
		return busColor.getForeground();
	}
	
	@Override
	public void release()
	{
		// Dismisses the selection dialog through the launcher and disposes the shared selection
		// fragment before the base release.
		if(launcher!=null)
		{
			launcher.dismissSelectionDialog();
		}
		// Clearing the panel makes the next tap inflate a new one.
		selectionPanel = null;
		stripBackground = null;
		((AlbeRixSelectionFragment) AppComponents.getInstance().getPresenterRegistry().findViewController(AlbeRixSelectionFragment.class)).detach();
		super.release();
	}

	public void setBusColor(ChannelColor busColor) {
		this.busColor = busColor;
	}

	/**
	 * Only flips shown, which gates subscription updates in createChangeList; the views are left
	 * as they are.
	 */
	@Override
	public void hide() {
		shown = false;
	}

	public void setBusState(OnOff busOn) {
		this.busState = busOn;
	}

	public void setBusName(String busName) {
		this.busName = busName; 
	}

	@Override
	public void show() {
		shown = true;
	}

	public void setBusLabel(String busLabel) {
		this.busLabel = busLabel;
	}

	/**
	 * Repaints all views from AlbeRixState and the stored fields. The background is assigned again
	 * after its level is set, and the status shows the bus name or, with no bus selected, a red
	 * no-selection string.
	 */
	@Override @SuppressLint("NewApi")
	public void refresh() {
		boolean active = albeRix.hasSelectedBus();
		boolean follower = albeRix.isSelectionLinked();
		if(active)
		{
			setBackgroundLevel(getBusColorOrdinal());
			updateIcon(getChannelValue());
		}
		else
		{
			setBackgroundLevel(0);
			updateIcon(-1);
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			view.setBackgroundDrawable(stripBackground);
		else
			view.setBackground(stripBackground);
		
		albeRix.refreshBusList();
		setPanelVisible(active);
		setValueText(albeRix.getPrimaryBus(), getBusColor());
		setLevelLabel(follower, albeRix.getSecondaryBus(), getBusColor());		
		setNameVisibility(follower, getBusColor());		
		setLabelGravity(follower);
		if(active)
		{
			setStatusText(getBusName(), getBusColor());	
		}
		else
		{
			String text = ControlApplication.getAppResources().getString(R.string.status_bar_no_selected_alberix_label);
			setStatusText(text, Color.RED);
		}
		setBusLabelText(follower, getBusLabel(), getBusColor());	
	}
	
	/**
	 * Uses GONE rather than INVISIBLE, so hidden parts take no room in the strip.
	 */
	protected int toVisibility(boolean visible)
	{
		return (visible) ? View.VISIBLE : View.GONE;
	}

}
