/*
 * Drives one mixer channel strip on screen: one fader cap, or two for a linked pair, plus its
 * scale, scale labels and up to two level meters, all bound to backend parameter paths. The
 * constructor registers the entry slots. createChangeList turns the channel, slot or mca index,
 * the selected bus and the link state into paths for level, colour, link config and meters, and
 * can hand them to the data model. bindViews picks up the views and installs a global layout
 * listener that sizes the scale, the cap travel and the meter margins. refresh(Object...) fills in
 * defaults for incoming values and then repaints through refresh() and updateDisplay, while cap
 * moves come back through onChanged. bindViews must run before refresh, updateDisplay or show,
 * since they use the bound views and the shared cap drawable sets that bindViews creates.
 */
package app.pan;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import appcore.AppComponents;
import appcore.RuntimeConfig;
import app.alberix.AlbeRixState;
import app.assignments.McaManager;
import app.network3.TopicSubscription;
import app.binding.SourcedBinding;
import app.ui.fadercap.LandscapeFaderCapDrawable;
import app.ui.fadercap.PortraitFaderCapDrawable;
import app.mixer.ChannelColor;
import app.mixer.ChannelPaths;
import app.mixer.OnOff;
import app.mixer.Parameter;
import app.network2.DeviceConnection;
import app.pager.FragmentHost;
import app.scale.ScaleDecorator;
import app.scale.ScaleLabelConfig;
import app.util.Texts;
import choice.CheckableBinding;
import choice.WidgetController;
import layout.BucketContainer;
import ui.callbacks.Movable;
import ui.callbacks.SelectionListener;
import wifi.ConnectivityTracker;

import com.velrario.android.control.androidextended.views.paramcontroller.FaderCapMoveable;
import com.velrario.android.control.androidextended.views.paramcontroller.FaderScale;
import com.velrario.android.control.androidextended.views.paramcontroller.FaderScaleLabel;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The entry list of each instance holds, in index order, the primary level, colour, mca mode, left
 * meter, link config, right meter, single-cap flag and linked level entries, and
 * refresh(Object...) receives its values in that same order.
 */
public class FaderChannelView extends CheckableBinding implements SelectionListener {

    /**
     * Width buckets that pick the cap drawable size. The static block registers both with
     * RuntimeConfig under fixed names, and bindViews reads getBucket(true) and getMetric() from
     * them when it first builds a shared cap drawable set.
     */
    public static BucketContainer portraitBuckets = new BucketContainer(true, true, 1, new int[]{0, 320, 380, 550, 720});
    public static BucketContainer landscapeBuckets = new BucketContainer(false, true, 3, new int[]{0, 510, 580, 720, 850, 1100});

    static {
        RuntimeConfig.registerLayout("portraitFaderCapBucketsX", portraitBuckets);
        RuntimeConfig.registerLayout("landscapeFaderCapBucketsX", landscapeBuckets);
    }

    /**
     * Backend index of the first bus channel, resolved once when the class loads. The fader branch
     * of createChangeList adds the selected bus number to it, minus one, to find that bus's link
     * config.
     */
    private static final int firstBusIndex = AppComponents.getInstance().getBackend().firstIndexOf("BUS");
    /**
     * updateDisplay applies this to the meter clips when the device is neither connected nor
     * available. availableFilter takes priority whenever ConnectivityTracker reports availability.
     */
    private static final ColorFilter disconnectedFilter = new PorterDuffColorFilter(Color.parseColor("#88FF1100"),
            PorterDuff.Mode.MULTIPLY);
    private static final ColorFilter availableFilter = new PorterDuffColorFilter(Color.parseColor("#80CCCCCC"), PorterDuff.Mode.SRC_OVER);
    /**
     * Every instance shares these, and bindViews creates them lazily for the current orientation.
     * updateDisplay reads them without a null check, so it relies on bindViews having run first in
     * that orientation.
     */
    private static PortraitFaderCapDrawable portraitCapDrawables = null;
    private static LandscapeFaderCapDrawable landscapeCapDrawables = null;
    /**
     * Parameter of the primary entry. createChangeList replaces it only when the resolved
     * parameter differs, so cap ranges and listeners are reset only on a real change.
     */
    private Parameter boundValue;
    /**
     * bindViews sets these from the number of extra views passed in. createChangeList, refresh and
     * updateDisplay read them to decide which meter and second-fader entries and views exist.
     */
    private boolean hasMeter;
    private boolean hasMeterTwo;
    private boolean hasMeterTwoFrame;
    private boolean hasDualFader;
    private FaderScale faderScale;
    private FaderScaleLabel scaleLabel;
    private FaderScaleLabel dualScaleLabel;
    private FrameLayout scaleContainer;
    private FrameLayout faderContainer;
    private FrameLayout meterContainer;
    private ImageView meterImage;
    private FrameLayout meterTwoContainer;
    private ImageView meterTwoImage;
    private LinearLayout rootLayout;
    protected Drawable faderBackground;
    private ClipDrawable meterClip;
    private ClipDrawable meterTwoClip;
    private FaderScale secondScale;
    private FrameLayout secondScaleContainer;
    private FrameLayout secondFaderContainer;
    private SourcedBinding valueHelper;
    /**
     * Positions of the entries registered in the constructor. The same positions index the values
     * array that refresh(Object...) receives.
     */
    protected final int indexPrimary = 0;
    protected final int indexColor = 1;
    protected final int indexMcaMode = 2;
    protected final int indexMeter = 3;
    protected final int indexLink = 4;
    protected final int indexMeterRight = 5;
    protected final int indexSingleCap = 6;
    protected final int indexLinkedLevel = 7;
    final AppComponents appContext = AppComponents.getInstance();
    AlbeRixState mixerModel = AlbeRixState.getInstance();
    /**
     * Looked up on the event bus once per instance. It supplies the mca input sets used by
     * createChangeList and resolveChannelIndex.
     */
    private final McaManager inputRouting = AppComponents.getInstance().getEventBus().findModule(McaManager.class);
    /**
     * Carries cap moves outward. createChangeList sets its addresses, onChanged pushes normalized
     * values into it, configureMca pauses it and onSelected unsubscribes it.
     */
    private final TopicSubscription faderState = new TopicSubscription();
    /**
     * resolveChannelIndex adds this to the slot when no initial mca is set. Only slot-based items
     * may change it.
     */
    private int slotOffset = 0;
    /**
     * Backend index of the single input assigned to the configured mca. It is -1 when no mca is
     * configured or when the mca has zero or several inputs, and isMeterPair prefers it over
     * channelIndex.
     */
    private int resolvedIndex = -1;
    /**
     * Last fader container height seen by the layout listener. Because it starts at 1, the first
     * measured height other than 1 triggers a travel range and meter margin update.
     */
    private int lastHeight = 1;
    /**
     * Every createChangeList call rebuilds these, and onChanged reads them to target the primary
     * or linked level.
     */
    String levelPath = null;
    String linkedBasePath = null;
    String linkedLevelPath = null;
    /**
     * Alpha of the cap background: 128 while the device is both disconnected and unavailable,
     * otherwise 255. It is kept so that the full alpha is only restored after a change.
     */
    private int dimAlpha = 255;
    /**
     * Last connectivity state seen by updateDisplay. A change in either flag makes it reapply the
     * meter colour filters.
     */
    private boolean wasConnected = true;
    private boolean wasAvailable = false;
    private boolean needsRefresh = true;
    /**
     * When true, the channel comes from slotIndex through resolveChannelIndex, again on each
     * createChangeList without an mca. When false, channelIndex stays fixed.
     */
    private final boolean slotBased;
    private int slotIndex;
    private int channelIndex;
    /**
     * Selects the send level to the primary bus instead of the channel's own fader path.
     */
    private final boolean mixMode;
    private final MarginCalculator marginCalc;
    protected String basePath;
    protected FaderCapMoveable primaryCap;
    protected FaderCapMoveable secondaryCap;
    protected int primaryValue;
    protected int secondaryValue;
    /**
     * Stored in inverted form by setCapColor. updateDisplay turns its ordinal into a cap drawable.
     */
    protected ChannelColor capColor;
    protected McaManager.GroupState inputMode;
    protected boolean linked;
    protected boolean pendingRefresh;
    protected boolean singleCap;

    public FaderChannelView(int index, boolean slotBased, boolean mixMode) {
        super(null, null, null, null, 0, null);
        this.slotBased = slotBased;
        if (slotBased) {
            this.slotIndex = index;
            // Slot-based items resolve their channel here and again in createChangeList, because
            // the mca input assignment can change in between.
            this.channelIndex = resolveChannelIndex(slotIndex);
        } else {
            this.channelIndex = index;
        }
        this.mixMode = mixMode;
        marginCalc = new MarginCalculator();
        // Seven entries are registered in index order. The one at index 5 starts with the fdrmute
        // link config path and its format, and createChangeList replaces it when it sets the right
        // meter entry.
        this.addEntry(null, null, false);
        this.addEntry(null, null, false);
        this.addEntry(null, null, true);
        this.addEntry(null, null, false);
        this.addEntry(null, null, true);
        this.addEntry("/config/linkcfg/fdrmute", appContext.getBackend().match("/config/linkcfg/fdrmute", false).getFormat(), false);
        this.addEntry(null, null, false);
        // A channel index of -1, such as a slot with no resolvable input, leaves basePath null.
        // createChangeList then binds no level, colour or meter paths from it.
        if (this.channelIndex != -1) {
            this.basePath = appContext.getBackend().indexPrefix(this.channelIndex);
        } else {
            this.basePath = null;
        }
        this.view = null;
        this.primaryCap = null;
        this.secondaryCap = null;
        this.primaryValue = 0;
        this.secondaryValue = 0;
        this.capColor = ChannelColor.BK;
        this.inputMode = McaManager.GroupState.SINGLE_INPUT;
        this.linked = false;
        this.pendingRefresh = false;
        this.singleCap = true;
        // Two meter levels: slot 0 for the pre meter and slot 1 for the second meter.
        // getMeterLevel and setMeterValue also accept a single value that is not an array.
        this.value = new Integer[]{0, 0};
    }

    // true when a left/right meter pair is shown for this channel
    private boolean isMeterPair(boolean linked) {
        // Example: an auxiliary channel always gives true. A channel that is not a valid input
        // gives true only when linked. With both indexes at -1 the result is false.
        if (resolvedIndex > -1) {
            return ChannelPaths.isAuxiliary(resolvedIndex) || (!ChannelPaths.isValidInput(resolvedIndex) && linked);
        } else if (channelIndex > -1) {
            return ChannelPaths.isAuxiliary(channelIndex) || (!ChannelPaths.isValidInput(channelIndex) && linked);
        } else {
            return false;
        }
    }

    public void setPrimaryValue(int primaryValue) {
        this.primaryValue = primaryValue;
    }

    public void setSecondaryValue(int secondaryValue) {
        this.secondaryValue = secondaryValue;
    }

    public void setSingleCap(boolean singleCap) {
        this.singleCap = singleCap;
    }

    public void setLinked(boolean linked) {
        // The link state changes the level and meter paths, so the change list is rebuilt and
        // broadcast right away.
        this.linked = linked;
        this.createChangeList(true, true);
    }

    public void setInputMode(McaManager.GroupState inputMode) {
        this.inputMode = inputMode;
    }

    public void setMeterValue(int level, boolean pre) {
        // When value is not an array it is simply replaced. When it is an array, pre writes slot 0
        // and the second meter writes slot 1, and an array shorter than two entries is left as it
        // is.
        if (!(value instanceof Object[])) {
            value = level;
        } else if (((Object[]) value).length > 1) {
            if (pre) {
                ((Object[]) value)[0] = level;
            } else {
                ((Object[]) value)[1] = level;
            }
        }
    }

    @Override
    protected List<Pair<String, Boolean>> createChangeList(boolean returnList, boolean broadcastList) {
        // The change list is gathered in two steps around the setEntry calls below. A list is only
        // allocated when the caller asks for one to be returned or broadcast.
        List<Pair<String, Boolean>> pathList = mergeChanges((returnList || broadcastList) ? new ArrayList<Pair<String, Boolean>>() : null, false);
        String inputSelectPath = null;
        // A path in the indexMcaMode entry means configureMca ran. The fader then follows the one
        // input assigned to that mca, and binds nothing when zero or several inputs are assigned.
        if (entries.get(indexMcaMode) != null && entries.get(indexMcaMode).first != null) {
            // The input set is read twice: once for its size and once for its first element.
            if (inputRouting.getInputs(channelIndex).size() == 1) {
                inputSelectPath = inputRouting.getInputs(channelIndex).first();
                resolvedIndex = appContext.getBackend().parseIndex(inputSelectPath);
            } else {
                inputSelectPath = null;
                resolvedIndex = -1;
            }
        } else {
            // Without an mca, slot-based items resolve their channel again. If the new result is
            // -1, the previous basePath is kept and used.
            resolvedIndex = -1;
            if (slotBased) {
                channelIndex = resolveChannelIndex(slotIndex);
                if (channelIndex != -1) {
                    basePath = appContext.getBackend().indexPrefix(channelIndex);
                }
            }
            inputSelectPath = basePath;
        }
        // All derived paths are cleared first. With no input, the level and colour entries are
        // then set to null below, while the link and meter entries keep their previous paths.
        levelPath = null;
        linkedBasePath = null;
        linkedLevelPath = null;
        String colorPath = null;
        if (inputSelectPath != null) {
            // Partner channel prefix for the linked level paths, computed even when not linked.
            linkedBasePath = appContext.getBackend().partnerPrefix(inputSelectPath);
            String linkConfigPath = null;
            if (mixMode) {
                // Mix mode reads the send to the primary bus, and a bus number of 0 or below
                // leaves levelPath null. Example: bus 3 gives inputSelectPath + "/mix/" +
                // padNumber(3, 2) + "/level".
                int selectedBus = mixerModel.getPrimaryBus();
                if (selectedBus > 0) {
                    levelPath = inputSelectPath + "/mix/" + Texts.padNumber(selectedBus, 2) + "/level";
                    if (linked) {
                        linkedLevelPath = linkedBasePath + "/mix/" + Texts.padNumber(selectedBus, 2) + "/level";
                    }
                }
                // In mix mode the link config follows the input's own index, while fader mode
                // below uses the selected bus.
                linkConfigPath = ChannelPaths.buildConfigPath(appContext.getBackend().parseIndex(inputSelectPath));
            } else {
                levelPath = inputSelectPath + "/mix/fader";
                if (linked) {
                    linkedLevelPath = linkedBasePath + "/mix/fader";
                }
                // Example: selected bus 1 addresses the config at firstBusIndex.
                linkConfigPath = ChannelPaths.buildConfigPath(mixerModel.getPrimaryBus() + firstBusIndex - 1);
            }
            colorPath = inputSelectPath + "/config/color";
            setEntry(indexLink, linkConfigPath, null, true);
            if (hasMeter) {
                int nativeChannelIndex = appContext.getBackend().parseIndex(inputSelectPath);
                String metersPath;
                // Example for a linked channel that is not a valid input: index 4 (even) meters
                // channels 3 and 4, and index 5 (odd) meters 5 and 6, each with its full pre
                // meter. Mono sources instead read the /l and /r sub-meters of one channel.
                if (isMeterPair(linked)) {
                    int leftIndex, rightIndex;
                    boolean mono;
                    if (ChannelPaths.isAuxiliary(channelIndex)) {
                        leftIndex = channelIndex;
                        rightIndex = channelIndex;
                        mono = true;
                    } else if (!ChannelPaths.isValidInput(channelIndex) && linked) {
                        if ((channelIndex % 2) == 0) {
                            leftIndex = channelIndex - 1;
                            rightIndex = channelIndex;
                        } else {
                            leftIndex = channelIndex;
                            rightIndex = channelIndex + 1;
                        }
                        mono = false;
                    } else {
                        leftIndex = resolvedIndex;
                        rightIndex = resolvedIndex;
                        mono = true;
                    }

                    String leftBase = appContext.getBackend().indexPrefix(leftIndex);
                    String rightBase = appContext.getBackend().indexPrefix(rightIndex);
                    metersPath = leftBase + "/meter/pre" + (mono ? "/l" : "");
                    setEntry(indexMeterRight, rightBase + "/meter/pre" + (mono ? "/r" : ""), null, true);
                } else {
                    metersPath = inputSelectPath + "/meter/pre";
                    setEntry(indexMeterRight, null, null, true);
                }
                setEntry(indexMeter, metersPath, null, true);
            } else {
                setEntry(indexMeter, null, null, true);
                setEntry(indexMeterRight, null, null, true);
            }
            // The linked level entry exists only with a dual fader and is bound only while linked.
            if (hasDualFader) {
                if (linked) {
                    setEntry(indexLinkedLevel, linkedLevelPath, null, true);
                } else {
                    setEntry(indexLinkedLevel, null, null, true);
                }
            }
        }
        // With two independent caps, only the primary level address goes to faderState, because
        // onChanged then retargets per cap. Otherwise both level paths are set, and the linked one
        // may be null.
        if (hasDualFader && linked && !singleCap) {
            faderState.setAddress(levelPath);
        } else {
            faderState.setAddresses(levelPath, linkedLevelPath);
        }
        setEntry(indexPrimary, levelPath, null, true);
        // After setEntry, the primary entry's parameter supplies the cap range. A null parameter
        // leaves boundValue and the caps unchanged.
        Parameter tempScaleParam = entries.get(indexPrimary).second;
        if (tempScaleParam != null) {
            if ((boundValue == null) || (!boundValue.equals(tempScaleParam))) {
                boundValue = tempScaleParam;
                // Without a bound cap, bindViews sets the range and listener later.
                if (primaryCap != null) {
                    primaryCap.setRange(boundValue.getMin(), boundValue.getMax());
                    primaryCap.setOnValueChangeListener(this);
                    if (hasDualFader) {
                        secondaryCap.setRange(boundValue.getMin(), boundValue.getMax());
                        secondaryCap.setOnValueChangeListener(this);
                    }
                }
            }
        }
        setEntry(indexColor, colorPath, null, true);
        // The second merge gathers the changes made by the setEntry calls above into the same
        // list.
        pathList = mergeChanges(pathList, true);
        // Only a shown item that was asked to broadcast registers its paths with the
        // data model.
        if (shown && broadcastList) {
            AppComponents.getInstance().getDataModel().updateSubscriptions(this, pathList);
        }
        return pathList;
    }

    @Override
    public void bindViews(View... views) {
        // super.bindViews stores the main view and the extraViews cast below. Meter values are
        // reset to zero, and needsRefresh makes the next updateDisplay reapply the meter filters.
        super.bindViews(views);
        value = new Integer[]{0, 0};
        needsRefresh = true;
        primaryCap = (FaderCapMoveable) view;
        if (primaryCap != null) {
            this.valueHelper = new SourcedBinding((FragmentHost) this.primaryCap.getContext());

            // The first five extra views are required, in this order: scale, scale label, scale
            // container, fader container and root layout.
            faderScale = (FaderScale) extraViews.get(0);
            scaleLabel = (FaderScaleLabel) extraViews.get(1);
            scaleContainer = (FrameLayout) extraViews.get(2);
            faderContainer = (FrameLayout) extraViews.get(3);
            rootLayout = (LinearLayout) extraViews.get(4);

            primaryCap.setTextColor(Color.BLACK);
            // Optional views are counted. Seven adds the first meter; eight adds a second meter
            // image without a frame; nine to thirteen make that second meter framed; fourteen or
            // more also add the second cap, scale, label and containers.
            if (extraViews.size() >= 7) {
                hasMeter = true;
                meterContainer = (FrameLayout) extraViews.get(5);
                meterImage = (ImageView) extraViews.get(6);
                // The meter image background must be a LayerDrawable whose layer 1 is a
                // ClipDrawable. Its level then shows the meter value.
                meterClip = (ClipDrawable) ((LayerDrawable) meterImage.getBackground()).getDrawable(1);
                meterContainer.setVisibility(View.VISIBLE);
                meterImage.setVisibility(View.VISIBLE);
                if (extraViews.size() >= 8) {
                    hasMeterTwo = true;
                    if (extraViews.size() >= 9) {
                        hasMeterTwoFrame = true;
                        meterTwoContainer = (FrameLayout) extraViews.get(7);
                        meterTwoImage = (ImageView) extraViews.get(8);
                    } else {
                        hasMeterTwoFrame = false;
                        meterTwoContainer = null;
                        meterTwoImage = (ImageView) extraViews.get(7);
                    }
                    meterTwoClip = (ClipDrawable) ((LayerDrawable) meterTwoImage.getBackground()).getDrawable(1);
                    if (extraViews.size() >= 14) {
                        hasDualFader = true;
                        secondaryCap = (FaderCapMoveable) extraViews.get(9);
                        secondScale = (FaderScale) extraViews.get(10);
                        // With a dual fader, the label at index 1 becomes dualScaleLabel and
                        // starts hidden, and the label at index 11 becomes scaleLabel.
                        dualScaleLabel = scaleLabel;
                        dualScaleLabel.setVisibility(View.GONE);
                        scaleLabel = (FaderScaleLabel) extraViews.get(11);
                        secondScaleContainer = (FrameLayout) extraViews.get(12);
                        secondFaderContainer = (FrameLayout) extraViews.get(13);
                        secondaryCap.setTextColor(Color.BLACK);
                    } else {
                        hasDualFader = false;
                    }
                } else {
                    hasMeterTwo = false;
                    hasMeterTwoFrame = false;
                }
            } else {
                hasMeter = false;
                hasMeterTwo = false;
                hasMeterTwoFrame = false;
                hasDualFader = false;
            }

            // The padding of the fader background sets the cap travel limits that the layout
            // listener uses.
            faderBackground = faderContainer.getBackground();
            final Rect padding = new Rect();
            faderBackground.getPadding(padding);
            Drawable capDrawable;
            boolean showScaleLabels;
            final int capWidth;
            final int capHeight;
            // Portrait always shows scale labels, and landscape only from bucket 1 upwards. The
            // cap drawable for ordinal 0 is loaded only to read its intrinsic size.
            if (RuntimeConfig.isPortrait()) {
                if (portraitCapDrawables == null) {
                    portraitCapDrawables = new PortraitFaderCapDrawable(portraitBuckets.getBucket(true), portraitBuckets.getMetric());
                }
                capDrawable = primaryCap.getResources().getDrawable(portraitCapDrawables.getCapResId(0));
                showScaleLabels = true;
            } else {
                if (landscapeCapDrawables == null) {
                    landscapeCapDrawables = new LandscapeFaderCapDrawable(landscapeBuckets.getBucket(true), landscapeBuckets.getMetric());
                }
                showScaleLabels = landscapeBuckets.getBucket(true) >= 1;
                capDrawable = primaryCap.getResources().getDrawable(landscapeCapDrawables.getCapResId(0));
            }
            capWidth = capDrawable.getIntrinsicWidth();
            capHeight = capDrawable.getIntrinsicHeight();

            faderScale.setScaleModel(new ScaleDecorator(faderBackground, scaleContainer, capWidth));

            Paint.Align scaleLabelAlignment = Paint.Align.RIGHT;
            String configName;
            // With a dual fader, the centred label serves the two-cap layout and the right-aligned
            // dualScaleLabel serves the single-cap layout, which matches the visibility chosen
            // below.
            if (hasDualFader) {
                configName = "portraitFaderScaleLabelConfigurationAlignmentCenter";
                scaleLabelAlignment = Paint.Align.CENTER;
                dualScaleLabel.setScaleModel(new ScaleLabelConfig("portraitFaderScaleLabelConfigurationAlignmentRight",
                        capHeight, Paint.Align.RIGHT, faderScale.getMajorLineWidth(), scaleContainer));
                secondScale.setScaleModel(new ScaleDecorator(faderBackground, scaleContainer, capWidth));
            } else {
                configName = "portraitFaderScaleLabelConfigurationAlignmentRight";
            }
            scaleLabel.setScaleModel(new ScaleLabelConfig(
                    configName, capHeight, scaleLabelAlignment, faderScale.getMajorLineWidth(), scaleContainer));
            if (showScaleLabels) {
                if (hasDualFader && linked && !singleCap) {
                    scaleLabel.setVisibility(View.VISIBLE);
                    dualScaleLabel.setVisibility(View.GONE);
                } else {
                    if (!hasDualFader) {
                        scaleLabel.setVisibility(View.VISIBLE);
                    } else {
                        scaleLabel.setVisibility(View.GONE);
                        dualScaleLabel.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                scaleLabel.setVisibility(View.GONE);
                if (hasDualFader) {
                    dualScaleLabel.setVisibility(View.GONE);
                }
            }

            // The listener is created once and kept in the inherited field, so later bindViews
            // calls reuse it with the capWidth, capHeight and padding captured the first time.
            if (layoutListener == null) {
                layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // A pass is skipped while either cap is being touched, unless enabled is
                        // still true from a previous pass. enabled is cleared here and set again
                        // by each block below that changes the layout.
                        if (primaryCap != null && (!primaryCap.isTouchActive() || enabled)) {
                            if (secondaryCap == null || !secondaryCap.isTouchActive() || enabled) {
                                enabled = false;
                                ViewGroup.LayoutParams layoutParams = scaleContainer.getLayoutParams();
                                int layoutHeight = rootLayout.getHeight();
                                // The scale containers follow the root height and the cap width,
                                // so the scale lines match the cap's travel.
                                if ((layoutParams.height != layoutHeight) || (layoutParams.width != capWidth)) {
                                    layoutParams.height = layoutHeight;
                                    layoutParams.width = capWidth;
                                    scaleContainer.setLayoutParams(layoutParams);
                                    if (hasDualFader) {
                                        if (!singleCap) {
                                            ViewGroup.LayoutParams layoutParams2 = secondScaleContainer.getLayoutParams();
                                            layoutParams2.height = layoutHeight;
                                            layoutParams2.width = capWidth;
                                            secondScaleContainer.setLayoutParams(layoutParams2);
                                            secondScale.invalidate();
                                            dualScaleLabel.invalidate();
                                        }
                                    }
                                    faderScale.invalidate();
                                    scaleLabel.invalidate();
                                    enabled = true;
                                }
                                ViewGroup.MarginLayoutParams meterLayoutParams = null;
                                ViewGroup.MarginLayoutParams meterTwoLayoutParams = null;
                                if (hasMeter) {
                                    meterLayoutParams = (ViewGroup.MarginLayoutParams) meterContainer.getLayoutParams();
                                    if (hasMeterTwoFrame) {
                                        meterTwoLayoutParams = (ViewGroup.MarginLayoutParams) meterTwoContainer.getLayoutParams();
                                    }
                                }
                                // Travel range and meter margins are recomputed only when the
                                // fader container height changes.
                                if (faderContainer.getHeight() != lastHeight) {
                                    primaryCap.updateTravelRange(faderContainer.getHeight(), padding.top, padding.bottom);
                                    primaryCap.setLayoutParams(primaryCap.getLayoutParams());
                                    lastHeight = faderContainer.getHeight();
                                    if (hasMeter) {
                                        marginCalc.compute(faderContainer.getHeight(), faderContainer.getPaddingTop(), faderContainer.getPaddingBottom(),
                                                capHeight, meterContainer.getPaddingTop(), meterContainer.getPaddingBottom());
                                        meterLayoutParams.topMargin = marginCalc.getTopMargin();
                                        meterLayoutParams.bottomMargin = marginCalc.getBottomMargin();
                                        if (hasMeterTwoFrame) {
                                            meterTwoLayoutParams.topMargin = marginCalc.getTopMargin();
                                            meterTwoLayoutParams.bottomMargin = marginCalc.getBottomMargin();
                                            meterTwoContainer.setLayoutParams(meterTwoLayoutParams);
                                        }
                                        meterContainer.setLayoutParams(meterLayoutParams);
                                    }
                                    if (hasDualFader) {
                                        secondaryCap.updateTravelRange(faderContainer.getHeight(), padding.top, padding.bottom);
                                        secondaryCap.setLayoutParams(secondaryCap.getLayoutParams());
                                    }
                                    enabled = true;
                                }
                                // The fader container is inset by half the cap height minus the
                                // background padding, so the cap centre can reach both ends of the
                                // track. Example: a cap 40 high with top padding 6 gives a top
                                // margin of 14.
                                int halfCap = capHeight / 2;
                                ViewGroup.MarginLayoutParams faderContainerLayoutParams = (ViewGroup.MarginLayoutParams) faderContainer.getLayoutParams();
                                int topMargin = halfCap - padding.top;
                                int bottomMargin = halfCap - padding.bottom;
                                if ((topMargin != faderContainerLayoutParams.topMargin) ||
                                        (bottomMargin != faderContainerLayoutParams.bottomMargin)) {
                                    faderContainerLayoutParams.topMargin = topMargin;
                                    faderContainerLayoutParams.bottomMargin = bottomMargin;
                                    faderContainer.setLayoutParams(faderContainerLayoutParams);
                                    if (hasDualFader) {
                                        ViewGroup.MarginLayoutParams secondFaderContainerLayoutParams = (ViewGroup.MarginLayoutParams) secondFaderContainer.getLayoutParams();
                                        secondFaderContainerLayoutParams.topMargin = topMargin;
                                        secondFaderContainerLayoutParams.bottomMargin = bottomMargin;
                                        secondFaderContainer.setLayoutParams(secondFaderContainerLayoutParams);
                                    }
                                    enabled = true;
                                }
                                // Each pass that is not skipped repaints the caps and meters.
                                refresh();
                            }
                        }
                    }
                };
            }
            addLayoutListener(rootLayout);
            // If createChangeList resolved a parameter before the views were bound, its range and
            // listener are applied here.
            if (boundValue != null) {
                primaryCap.setRange(boundValue.getMin(), boundValue.getMax());
                primaryCap.setSendOnChange(true);
                primaryCap.setOnValueChangeListener(this);
                if (hasDualFader) {
                    secondaryCap.setRange(boundValue.getMin(), boundValue.getMax());
                    secondaryCap.setSendOnChange(true);
                    secondaryCap.setOnValueChangeListener(this);
                }
            }
        }
    }

    @Override
    public void refresh(Object... values) {
        // Missing values get defaults so that the casts below succeed: level 0, colour BK,
        // single-input mode, link OFF, meters 0, single cap ON and linked level 0. values needs at
        // least five entries, six with a second meter and eight with a dual fader.
        if (values[0] == null) {
            values[0] = 0;
        }
        if (values[1] == null) {
            values[1] = ChannelColor.BK;
        }
        if (values[2] == null) {
            values[2] = McaManager.GroupState.SINGLE_INPUT;
        }
        if (values[4] == null) {
            values[4] = OnOff.OFF;
        }
        if (hasMeter) {
            if (values[3] == null) {
                values[3] = 0;
            }
            if (hasMeterTwo) {
                if (values[5] == null) {
                    values[5] = 0;
                }
            }
        }
        if (hasDualFader) {
            if (values[6] == null) {
                values[6] = OnOff.ON;
            }
            if (values[7] == null) {
                values[7] = 0;
            }
        }
        setPrimaryValue((Integer) values[0]);
        setCapColor((ChannelColor) values[1]);
        // The mode is stored only when its ordinal differs.
        if (this.getInputModeOrdinal() != ((McaManager.GroupState) values[2]).ordinal()) {
            setInputMode((McaManager.GroupState) values[2]);
        }
        boolean link = ((OnOff) values[4]) == OnOff.ON;
        // setLinked is called only on a real change, because it rebuilds and broadcasts the
        // subscription list.
        if (link != isLinked()) {
            setLinked(link);
        }
        if (hasMeter) {
            setMeterValue((Integer) values[3], true);
            if (hasMeterTwo) {
                setMeterValue((Integer) values[5], false);
            }
        }
        if (hasDualFader) {
            boolean singleCap = ((OnOff) values[6]) == OnOff.ON;
            if (singleCap != isSingleCap()) {
                setSingleCap(singleCap);
            }
            setSecondaryValue((Integer) values[7]);
        }
        // The caps and meters are repainted from the stored state.
        this.refresh();
    }

    @Override
    public void release() {
        // Every view reference is dropped before the superclass releases the binding. bindViews
        // must run again before refresh, updateDisplay or show.
        primaryCap = null;
        faderScale = null;
        scaleLabel = null;
        scaleContainer = null;
        faderContainer = null;
        meterContainer = null;
        meterImage = null;
        meterTwoContainer = null;
        meterTwoImage = null;
        secondaryCap = null;
        secondScale = null;
        dualScaleLabel = null;
        secondScaleContainer = null;
        secondFaderContainer = null;
        rootLayout = null;
        faderBackground = null;
        meterClip = null;
        meterTwoClip = null;
        super.release();
    }

    @Override
    public void hide() {
        // The root's visibility is left as it is, but layout callbacks stop. While shown is false,
        // createChangeList does not broadcast.
        this.shown = false;
        removeLayoutListener(rootLayout);
    }

    @Override
    public void show() {
        this.shown = true;
        // rootLayout must be bound here, so show needs a prior bindViews.
        rootLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSelected(int pos) {
        // A committed cap value drops this fader's subscription.
        faderState.unsubscribe();
    }

    /**
     * Wires this fader to the mode of the mca with the same ordinal.
     * Throws an {@link IllegalStateException} for slot-based items or a negative index.
     */
    public void configureMca() {
        if (!this.slotBased && this.channelIndex >= 0) {
            // Outgoing cap values are paused while the mca mode entry is set. Example:
            // channelIndex 0 binds "/mca/" + padNumber(1, 2) + "/mode", with the format of the
            // "/mca/[01..04]/mode" parameter.
            faderState.pause();
            final Parameter mca = appContext.getBackend().getFormat("/mca/[01..04]/mode");
            setEntry(indexMcaMode, "/mca/" + Texts.padNumber(channelIndex + 1, 2) + "/mode", mca, false);
        } else {
            throw new IllegalStateException("A slot-based ui item cannot be configured to work as a mca control element! index=" + channelIndex + ", slotIndex=" + slotIndex);
        }
    }

    /**
     * Updates the cap drawables, the meters and the second fader for the given colour and link state.
     */
    @SuppressLint("NewApi")
    protected final void updateDisplay(int capColorOrdinal, boolean linked) {
        // The meter pair state decides whether the second meter and the second cap are laid out.
        boolean meterPair = isMeterPair(linked);
        boolean connected = ConnectivityTracker.getInstance().getDeviceConnection().getStatus() == DeviceConnection.ConnectionStatus.CONNECTED;
        boolean available = ConnectivityTracker.getInstance().isAvailable();
        Drawable capDrawable;
        if (RuntimeConfig.isPortrait()) {
            capDrawable = view.getResources().getDrawable(portraitCapDrawables.getCapResId(capColorOrdinal));
        } else {
            capDrawable = view.getResources().getDrawable(landscapeCapDrawables.getCapResId(capColorOrdinal));
        }
        // The background is replaced only when the drawable differs, and both caps get the same
        // instance. Versions before Jelly Bean use the older setter.
        if (!primaryCap.getBackground().equals(capDrawable)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                primaryCap.setBackgroundDrawable(capDrawable);
                if (secondaryCap != null) {
                    secondaryCap.setBackgroundDrawable(capDrawable);
                }
            } else {
                primaryCap.setBackground(capDrawable);
                if (secondaryCap != null) {
                    secondaryCap.setBackground(capDrawable);
                }
            }
        }
        // While available, the caps show "D"; otherwise they are blank. The text is set only when
        // it changes.
        if (ConnectivityTracker.getInstance().isAvailable()) {
            if (!primaryCap.getText().equals("D")) {
                primaryCap.setText("D");
                if (secondaryCap != null) {
                    secondaryCap.setText("D");
                }
            }
        } else if (!primaryCap.getText().equals("")) {
            primaryCap.setText("");
            if (secondaryCap != null) {
                secondaryCap.setText("");
            }
        }
        // Both caps are dimmed to half alpha while disconnected and unavailable, and full alpha is
        // restored once either state returns.
        if (!connected && !available) {
            dimAlpha = 128;
            primaryCap.getBackground().setAlpha(dimAlpha);
            primaryCap.invalidate();
            if (secondaryCap != null) {
                secondaryCap.getBackground().setAlpha(dimAlpha);
                secondaryCap.invalidate();
            }
        } else if (dimAlpha != 255) {
            dimAlpha = 255;
            primaryCap.getBackground().setAlpha(dimAlpha);
            primaryCap.invalidate();
            if (secondaryCap != null) {
                secondaryCap.getBackground().setAlpha(dimAlpha);
                secondaryCap.invalidate();
            }
        }
        // The meter filters are reapplied after a bind or a change in connectivity or
        // availability.
        boolean needsUpdate = needsRefresh;
        if (wasConnected != connected) {
            wasConnected = connected;
            needsUpdate = true;
        }
        if (wasAvailable != available) {
            wasAvailable = available;
            needsUpdate = true;
        }
        // Availability wins and selects availableFilter. Disconnected without availability selects
        // disconnectedFilter. Connected and unavailable gives null, which clears any earlier
        // filter.
        ColorFilter colorFilter = null;
        if (needsUpdate) {
            if (available) {
                colorFilter = availableFilter;
            } else if (!connected) {
                colorFilter = disconnectedFilter;
            }
        }
        if (hasMeter) {
            // The clip level comes from meter slot 0. ClipDrawable levels run from 0 to 10000.
            meterClip.setLevel(getMeterLevel(true));
            if (needsUpdate) {
                meterClip.setColorFilter(colorFilter);
            }
        }
        if (hasMeterTwo) {
            // The second meter, and its frame when present, shows only for a meter pair.
            // Visibility is set only when it differs.
            if (hasMeterTwoFrame) {
                if (meterPair && meterTwoContainer.getVisibility() != View.VISIBLE) {
                    meterTwoContainer.setVisibility(View.VISIBLE);
                } else if (!meterPair && meterTwoContainer.getVisibility() != View.GONE) {
                    meterTwoContainer.setVisibility(View.GONE);
                }
            }
            if (meterPair && meterTwoImage.getVisibility() != View.VISIBLE) {
                meterTwoImage.setVisibility(View.VISIBLE);
            } else if (!meterPair && meterTwoImage.getVisibility() != View.GONE) {
                meterTwoImage.setVisibility(View.GONE);
            }
            meterTwoClip.setLevel(getMeterLevel(false));
            if (needsUpdate) {
                meterTwoClip.setColorFilter(colorFilter);
            }
        }
        if (hasDualFader) {
            // Two caps are laid out only for a meter pair with single cap off. This block runs
            // once, on the change to visible: it adds a 2 dp gap between the meters and updates
            // the second cap's travel.
            if (meterPair && !singleCap) {
                if (secondScaleContainer.getVisibility() != View.VISIBLE) {
                    secondScaleContainer.setVisibility(View.VISIBLE);
                    scaleLabel.setVisibility(View.VISIBLE);
                    dualScaleLabel.setVisibility(View.GONE);
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) meterContainer.getLayoutParams();
                    layoutParams.rightMargin = RuntimeConfig.dpToPx(2);
                    meterContainer.setLayoutParams(layoutParams);
                    if (hasMeterTwoFrame) {
                        layoutParams = (ViewGroup.MarginLayoutParams) meterTwoContainer.getLayoutParams();
                        layoutParams.rightMargin = RuntimeConfig.dpToPx(2);
                        layoutParams.leftMargin = RuntimeConfig.dpToPx(2);
                        meterTwoContainer.setLayoutParams(layoutParams);
                    }
                    if (hasDualFader) {
                        Rect padding = new Rect();
                        faderBackground.getPadding(padding);
                        secondaryCap.updateTravelRange(faderContainer.getHeight(), padding.top, padding.bottom);
                        secondaryCap.setLayoutParams(secondaryCap.getLayoutParams());
                    }
                }
            } else {
                // Otherwise the second scale is hidden and the right-aligned label is shown. The
                // meter margins are restored once, when that label becomes visible.
                if (secondScaleContainer == null ||
                        ((secondScaleContainer != null) && (secondScaleContainer.getVisibility() != View.GONE))) {
                    if (secondScaleContainer != null) {
                        secondScaleContainer.setVisibility(View.GONE);
                    }
                }
                if (dualScaleLabel == null ||
                        ((dualScaleLabel != null) && (dualScaleLabel.getVisibility() != View.VISIBLE))) {
                    if (dualScaleLabel != null) {
                        dualScaleLabel.setVisibility(View.VISIBLE);
                        scaleLabel.setVisibility(View.GONE);
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) meterContainer.getLayoutParams();
                        layoutParams.rightMargin = 0;
                        meterContainer.setLayoutParams(layoutParams);
                        if (hasMeterTwoFrame) {
                            layoutParams = (ViewGroup.MarginLayoutParams) meterTwoContainer.getLayoutParams();
                            layoutParams.rightMargin = 0;
                            layoutParams.leftMargin = RuntimeConfig.dpToPx(5);
                            meterTwoContainer.setLayoutParams(layoutParams);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onChanged(Movable movable, int oldValue, int progress) {
        if (entries.get(indexPrimary) != null) {
            Parameter targetParam = entries.get(indexPrimary).second;
            // Without a bound parameter, the format is looked up by the entry's path. If there is
            // still no format, the move is dropped.
            if (targetParam == null) {
                targetParam = appContext.getBackend().match(entries.get(indexPrimary).first, false).getFormat();
                if (targetParam == null) {
                    return;
                }
            }
            // The moving cap is identified by comparing it with the second cap.
            boolean isSecondary = movable.equals(this.secondaryCap);
            // With a dual fader, the moving cap's own path is targeted. Otherwise faderState
            // updates the addresses that createChangeList gave it.
            if (this.hasDualFader) {
                String path = isSecondary ? this.linkedLevelPath : this.levelPath;
                faderState.retarget(path, targetParam.toNormalized(progress));
            } else {
                faderState.update(targetParam.toNormalized(progress));
            }
            // store the value locally and refresh the widgets bound to the linked level
            if (ConnectivityTracker.getInstance().isAvailable()) {
                Pair<String, Parameter> entry = isSecondary ? entries.get(indexLinkedLevel) : entries.get(indexPrimary);
                if (entry != null) {
                    appContext.getCache().put(entry.first, progress);
                    // The partner is echoed when linked and either the two caps move independently
                    // or there is only one cap. When the primary cap moves and a second cap
                    // exists, the echo targets levelPath.
                    if (linked && (!singleCap || secondaryCap == null)) {
                        String linkedPath = linkedLevelPath;
                        if (linkedPath != null) {
                            if (!isSecondary && secondaryCap != null) {
                                linkedPath = levelPath;
                            }
                            appContext.getCache().put(linkedPath, progress);
                            // Only shown bindings for the echoed path repost a refresh.
                            List<WidgetController> bindings = appContext.getDataModel().getListeners(linkedPath);
                            if (bindings != null) {
                                for (WidgetController binding : bindings) {
                                    if (((CheckableBinding) binding).isShown()) {
                                        binding.postRefresh();
                                    }
                                }
                            }
                            // valueHelper writes the same parameter value to the echoed path and
                            // notifies its listeners.
                            valueHelper.setValue(null, boundValue, linkedPath);
                            valueHelper.applySettings(true);
                            valueHelper.flushListeners();
                        }
                    }
                    // The moved cap's value is stored, so the next refresh keeps it in place.
                    if (isSecondary) {
                        secondaryValue = progress;
                    } else {
                        primaryValue = progress;
                    }
                }
            }
        }
    }

    /**
     * Sets the offset in the indexing of the channel number (ui position).  <br>
     * Will throw an {@link java.lang.IllegalStateException} if the {@code slotBased} flag was set to {@code false}.
     *
     * @param slotOffset the offset in the channel number (additional displacement within GUI layout).
     */
    public void setSlotOffset(int slotOffset) {
        if (this.slotBased) {
            // The offset takes effect the next time resolveChannelIndex runs, which is the next
            // createChangeList without an mca.
            this.slotOffset = slotOffset;
        } else {
            throw new IllegalStateException("A non-slot-based ui item cannot be configured to have a slot indirection index offset! index=" + channelIndex + ", slotIndex=" + slotIndex);
        }
    }

    protected int getCapColorOrdinal() {
        return capColor.ordinal();
    }

    protected int getPrimaryValue() {
        return primaryValue;
    }

    protected int getSecondaryValue() {
        return secondaryValue;
    }

    protected boolean isSingleCap() {
        return singleCap;
    }

    protected boolean isLinked() {
        return linked;
    }

    protected int getInputModeOrdinal() {
        return inputMode.ordinal();
    }

    protected int getMeterLevel(boolean front) {
        if (value == null) {
            return 0;
        } else if (!(value instanceof Object[])) {
            return (int) value;
        } else {
            if (front) {
                return (int) ((Object[]) value)[0];
            } else {
                return (int) ((Object[]) value)[1];
            }
        }
    }

    @Override
    public void refresh() {
        // The caps are updated only in single-input mode with a known channel. Otherwise the
        // primary cap becomes invisible but still takes up space.
        if ((getInputModeOrdinal() == McaManager.GroupState.SINGLE_INPUT.ordinal())
                && (channelIndex != -1)) {
            updateDisplay(getCapColorOrdinal(), isLinked());
            primaryCap.setIntValue(getPrimaryValue());
            if (secondaryCap != null) {
                secondaryCap.setIntValue(getSecondaryValue());
            }
            primaryCap.setVisibility(visibilityFor(true));
        } else {
            primaryCap.setVisibility(visibilityFor(false));
        }
    }

    protected int resolveChannelIndex(int slot) {
        // With no initial mca, the slot maps directly to slotOffset + slot. Example: offset 8 and
        // slot 2 give 10.
        McaManager.McaId mca = inputRouting.getInitialMca();
        if (mca == McaManager.McaId.NO_MCA) {
            return slotOffset + slot;
        } else {
            // Otherwise the slot picks the matching input path of that mca in TreeSet order.
            // Example with three inputs: slots 0 and 1 walk the set, slot 2 takes last(), and slot
            // 3 gives -1. An empty set or a negative slot also gives -1.
            TreeSet<String> addresses = inputRouting.getInputs(mca.ordinal() - 1);
            if (slot < (addresses.size() - 1)) {
                int index = 0;
                for (String path : addresses) {
                    if (index == slot) {
                        return appContext.getBackend().parseIndex(path);
                    }
                    index++;
                }
            } else if (slot == (addresses.size() - 1)) {
                return appContext.getBackend().parseIndex(addresses.last());
            }
            return -1;
        }
    }

    public void setCapColor(ChannelColor capColor) {
        // The colour is stored inverted; updateDisplay uses its ordinal to pick the cap drawable.
        this.capColor = ChannelColor.toInverse(capColor);
    }

    /**
     * A simple convenience method that converts the boolean flag to a denoted visibility value.
     *
     * @param visible whether the primary cap should be shown or not.
     * @return the denotation of the visible state of the primary cap.
     * @see android.view.View#VISIBLE
     * @see android.view.View#INVISIBLE
     */
    protected int visibilityFor(boolean visible) {
        return visible ? View.VISIBLE : View.INVISIBLE;
    }

    /**
     * Computes the meter margins from the fader container and cap geometry.
     */
    private class MarginCalculator {

        /**
         * Results of the last compute call.
         */
        private int topMargin = 0;
        private int bottomMargin = 0;

        private MarginCalculator() {
        }

        private int getBottomMargin() {
            return bottomMargin;
        }

        private int getTopMargin() {
            return topMargin;
        }

        /**
         * Only the top and bottom margins are stored; callers read them through the getters right
         * after compute. Half of capHeight is added to both margins.
         */
        private void compute(int containerHeight, int containerPaddingTop, int containerPaddingBottom,
                             int capHeight, int meterPaddingTop, int meterPaddingBottom) {
            // Example: a container 400 high with paddings of 20 and 20 leaves 360. A cap 40 high
            // and meter paddings of 5 then give a top margin of round(90) + 20 - 5 = 105 and a
            // bottom margin of round(22.5) + 20 - 5 = 38.
            int halfCap = capHeight / 2;
            float factorHeight = (containerHeight - containerPaddingTop - containerPaddingBottom);
            // The meter starts a quarter of the usable height below the top and ends a sixteenth
            // above the bottom, each offset by half the cap.
            topMargin = Math.round(factorHeight * 0.25f) + halfCap - meterPaddingTop;
            bottomMargin = Math.round(factorHeight * 0.0625f) + halfCap - meterPaddingBottom;
        }
    }
}
