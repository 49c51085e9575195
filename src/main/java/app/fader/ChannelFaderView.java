/*
 * Drives one MCA group fader that moves every member input's send level to the primary bus
 * together. When the cap moves, onChanged and onSelected convert the raw cap position to decibels
 * and call applyValue. applyValue takes the change from the group's stored average, adds it to
 * each input's level, writes the result to the cache (or to pendingWrites while connectivity is
 * unavailable) and mirrors it to a linked partner channel. It then stores target, min and max on
 * McaManager. refresh reads those group values back into capOffset and range, and updateCap places
 * the cap, the range image and the top/bottom level drawables. bindViews must run before refresh
 * or updateCap because they use the views it fetches; release clears them.
 */
package app.fader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velrario.android.control.androidextended.views.paramcontroller.FaderCapMoveable;
import com.velrario.android.control.androidextended.views.paramcontroller.FaderScale;
import com.velrario.android.control.androidextended.views.paramcontroller.FaderScaleLabel;

import java.util.List;
import java.util.Map;

import app.assignments.McaManager;
import app.assignments.McaManager.GroupState;
import app.binding.RangePatternMatcher;
import app.binding.SourcedBinding;
import app.network2.DeviceConnection;
import app.ui.fadercap.FaderCapDensityDrawable;
import app.alberix.AlbeRixState;
import app.mixer.ChannelPaths;
import app.mixer.OnOff;
import app.mixer.Parameter;
import app.pager.FragmentHost;
import app.network3.TopicSubscription;
import app.util.Texts;
import appcore.AppComponents;
import appcore.RuntimeConfig;
import choice.CheckableBinding;
import choice.WidgetController;
import layout.BucketContainer;
import ui.callbacks.Movable;
import ui.callbacks.SelectionListener;
import app.scale.ScaleDecorator;
import app.scale.ScaleLabelConfig;
import wifi.ConnectivityTracker;

public class ChannelFaderView extends CheckableBinding implements SelectionListener {
    /**
     * Shared by every instance and created lazily by the first bindViews from bucketContainer's
     * bucket and metric.
     */
    private static FaderCapDensityDrawable capDensityDrawable = null;
    /**
     * Registered in the static block under a layout name so runtime configuration can reach the
     * same container.
     */
    private static BucketContainer bucketContainer = new BucketContainer(true, true, 1,
            new int[]{0, 320, 380, 550, 720});
    /**
     * Background of capContainer; its padding feeds both the cap travel range and LayoutHelper.
     */
    protected Drawable capBackground;
    protected FaderCapMoveable faderCap;
    protected int capOffset;
    /**
     * atTop and atBottom are set by setRange when the group's max is above 10 dB or its min is
     * below -144 dB, and they pick the level of the top and bottom drawables.
     */
    private boolean atTop;
    private boolean atBottom;

    protected final int slotIndex;
    protected final int slotCount;
    final AppComponents application;
    String linkedKey;
    String channelKey;
    AlbeRixState albeRix;
    /**
     * Last primary bus seen by refresh(Object...); a change there resets all McaManager groups.
     */
    private int selectedBus;
    private final McaManager faderGroup;
    /**
     * Receives normalized values in applyValue while connectivity is unavailable, instead of the
     * cache.
     */
    private final TopicSubscription pendingWrites;
    private int lastCapHeight;
    /**
     * Format for the channel mix level paths; converts raw indexes to and from decibels and to
     * normalized values.
     */
    private final Parameter levelScale;
    private final LayoutHelper layoutHelper;
    /**
     * targetIndex through sum are working values of applyValue, kept as fields between calls.
     */
    int targetIndex;
    float delta;
    float currentValue;
    private final int groupIndex;
    protected GroupState groupType;
    float maxValue;
    float minValue;
    float previousValue;
    private SourcedBinding levelController;
    int currentIndex;
    private final Parameter modeParam;
    /**
     * Application cache keyed by parameter path; level paths hold raw Integer indexes.
     */
    private final Map<String, Object> paramCache;
    float sum;

    private FrameLayout faderContainer;
    private ImageView bottomImage;
    private LevelListDrawable topLevelDrawable;
    private LevelListDrawable bottomLevelDrawable;
    private FrameLayout capContainer;
    private ImageView topLevelImage;
    private ImageView bottomLevelImage;
    private LinearLayout scaleLayout;
    Object cachedValue;
    private FaderScale scale;
    private FaderScaleLabel scaleLabel;
    private String levelPath;
    private int alphaLevel;
    /**
     * Set in applyValue when a linked channel's level was handed to levelController, so it is
     * applied and flushed once after the loop.
     */
    boolean needsUpdate;
    /**
     * maxPosition and minPosition are raw indexes derived in setRange and clamped by getMaxLevel
     * and getMinLevel.
     */
    private int maxPosition;
    private int minPosition;

    static {
        RuntimeConfig.registerLayout("mcaGroupFaderCapBucketsX", bucketContainer);
    }

    public ChannelFaderView(int groupIndex) {
        super(null, null, null, null, 0, null);
        // One slot only: slotIndex 0 of slotCount 1.
        this.slotIndex = 0;
        this.slotCount = 1;
        application = AppComponents.getInstance();
        albeRix = AlbeRixState.getInstance();
        selectedBus = 0;
        faderGroup = AppComponents
                .getInstance().getEventBus().findModule(McaManager.class);
        pendingWrites = new TopicSubscription();
        lastCapHeight = 1;
        levelScale = application.getBackend().getFormat("/ch/[01..16]/mix/[01..06]/level");
        modeParam = application.getBackend().getFormat("/mca/[01..04]/mode");
        paramCache = AppComponents.getInstance().getCache();
        // Built from the primary bus at construction; applyValue rebuilds it with the bus current
        // at each move.
        levelPath = "/mix/" + Texts.padNumber(AlbeRixState.getInstance().getPrimaryBus(), 2) + "/level";
        alphaLevel = 0xFF;
        this.groupIndex = groupIndex;
        layoutHelper = new LayoutHelper();
        // groupIndex is 0-based and the path 1-based, so groupIndex 0 gives "/mca/01".
        String path = "/mca/" + Texts.padNumber(groupIndex + 1, 2);
        setEntry(0, path + "/recalculate", null, false);
        addEntry(path + "/mode", modeParam, false);
        this.view = null;
        this.faderCap = null;
        this.capOffset = 0;
        this.groupType = GroupState.MCA_GROUP;
    }

    /**
     * Moves all inputs of the group by the difference between value (dB) and the group's stored
     * average, then records the new average, target index and min/max on McaManager.
     */
    private void applyValue(float value) {
        // Groups with fewer than two inputs are not moved at all, not even their average.
        if (faderGroup.getInputs(groupIndex).size() < 2) {
            return;
        }
        previousValue = faderGroup.getAverage(groupIndex);
        // Example: stored average -10 dB and value -6 dB give delta 4, so every input rises by 4
        // dB.
        delta = value - previousValue;
        faderGroup.setAverage(groupIndex, value);
        sum = 0;
        // min starts at 10 and max at -144, so the first processed input replaces both; if no
        // input is processed they stay at these values.
        minValue = 10;
        maxValue = -144;
        selectedBus = albeRix.getPrimaryBus();
        // For primary bus 3 this gives "/mix/03/level"; channelKey is then the input prefix plus
        // this suffix.
        levelPath = "/mix/" + Texts.padNumber(selectedBus, 2) + "/level";
        needsUpdate = false;
        for (Map.Entry<String, Float> entry : faderGroup.getInputLevels(groupIndex)
                .entrySet()) {
            channelKey = entry.getKey() + levelPath;
            Float entryValue = entry.getValue();
            // A null entry means the input's dB level is not yet known, so it is read from the
            // cache or the backend.
            if (entryValue == null) {
                cachedValue = paramCache.get(channelKey);
                // The cached value is used only if it is an Integer raw index; anything else falls
                // back to a backend lookup.
                if (cachedValue == null || !(cachedValue instanceof Integer)) {
                    // 缓存未命中，从后端读取
                    RangePatternMatcher.MatchOutcome sourceAccessor =
                            application.getBackend()
                                    .match(
                                            channelKey,
                                            true);
                    if (sourceAccessor.getFormat() == null) {
                        // An input with no matching backend format is skipped and counts toward
                        // neither sum, min nor max.
                        continue;
                    }
                    currentValue = levelScale.toDecibels(
                            (Integer) sourceAccessor.getFormat().getValueAt(sourceAccessor.getScore()));
                } else {
                    // 直接调用scale将缓存值转换为dB
                    currentValue = levelScale.toDecibels((Integer) paramCache.get(channelKey));
                }
            } else {
                // 使用以前缓存中的值
                currentValue = (Float) entryValue;
            }

            // 对该频道应用增量
            currentValue += delta;
            // The map entry now holds dB, so later calls add their delta to it without another
            // lookup.
            entry.setValue(currentValue);
            sum += currentValue;
            if (currentValue < minValue) {
                minValue = currentValue;
            }
            if (currentValue > maxValue) {
                maxValue = currentValue;
            }

            currentIndex = levelScale.fromDecibels(currentValue);

            // While connectivity is unavailable the normalized value is queued and the cache write
            // and link mirroring are skipped for this input.
            if (!ConnectivityTracker.getInstance().isAvailable()) {
                pendingWrites.retarget(channelKey,
                        levelScale.toNormalized(currentIndex));
                continue;
            } else {
                application.getCache().put(channelKey, currentIndex);
            }
            // 同步到链接的频道
            String configPath =
                    ChannelPaths.buildConfigPath(application.getBackend()
                            .parseIndex(entry.getKey()));
            boolean linked = false;
            if (configPath != null) {
                Object configValue = application.getCache().get(configPath);
                if (configValue == null) {
                    RangePatternMatcher.MatchOutcome accessor =
                            AppComponents.getInstance().getBackend()
                                    .match(configPath, true);
                    linked = accessor.getFormat() != null &&
                            ((OnOff) accessor.getFormat().getValueAt(accessor.getScore())).ordinal() > 0;
                } else {
                    linked =
                            (Integer) application.getCache().get(configPath
                            ) > 0;
                }
            }
            if (linked) {
                linkedKey =
                        application.getBackend().partnerPrefix(entry.getKey())
                                + levelPath;
                // The equality guard keeps a channel that maps to itself from being written twice.
                if (!linkedKey.equals(channelKey)) {
                    application.getCache().put(linkedKey, currentIndex);
                    List<WidgetController> linkedBindings =
                            application.getDataModel().getListeners(
                                    linkedKey);
                    if (linkedBindings != null) {
                        for (WidgetController binding : linkedBindings) {
                            // Only bindings that are currently shown get a refresh posted.
                            if (((CheckableBinding) binding).isShown()) {
                                binding.postRefresh();
                            }
                        }
                    }
                    boolean otherGroupActive = false;
                    // Scans all four groups for another one with more than one input; only then is
                    // the partner level also pushed through levelController.
                    for (int i = 0; i < 4; i++) {
                        boolean otherGroup;
                        if (i == groupIndex) {
                            otherGroup = false;
                        } else {
                            otherGroup =
                                    faderGroup.getInputs(i).size() > 1;
                        }
                        if (otherGroup) {
                            otherGroupActive = true;
                            break;
                        }
                    }
                    if (otherGroupActive) {
                        levelController.setValue(null, levelScale, linkedKey);
                        needsUpdate = true;
                    }
                }
            }
        }
        if (needsUpdate) {
            levelController.applySettings(true);
            levelController.flushListeners();
        }
        // The target index comes from the requested value, not from the inputs' sum.
        targetIndex = levelScale.fromDecibels(value);
        faderGroup.setLevels(groupIndex, targetIndex, minValue, maxValue);
        if (this.faderCap != null) {
            // The cap is redrawn only when views are bound and the fader is shown.
            if (this.shown) {
                refresh();
            }
        }
    }

    @Override
    public void bindViews(View... views) {
        super.bindViews(views);
        this.faderCap = (FaderCapMoveable) this.view;
        // Without a FaderCapMoveable view nothing else is set up and the later view fields stay
        // null.
        if (this.faderCap == null) {
            return;
        }
        this.levelController =
                new SourcedBinding((FragmentHost) this.faderCap.getContext());
        this.bottomImage = (ImageView) this.extraViews.get(0);
        this.topLevelImage = (ImageView) this.extraViews.get(1);
        this.bottomLevelImage = (ImageView) this.extraViews.get(2);
        this.scale = (FaderScale) this.extraViews.get(3);
        this.scaleLabel = (FaderScaleLabel) this.extraViews.get(4);
        this.faderContainer = (FrameLayout) this.extraViews.get(5);
        this.capContainer = (FrameLayout) this.extraViews.get(6);
        this.scaleLayout = (LinearLayout) this.extraViews.get(7);
        this.faderCap.setTextColor(Color.BLACK);
        this.capBackground = this.capContainer.getBackground();
        this.topLevelDrawable = (LevelListDrawable) this.topLevelImage.getDrawable();
        this.bottomLevelDrawable =
                (LevelListDrawable) this.bottomLevelImage.getDrawable();
        final Rect padding = new Rect();
        this.capBackground.getPadding(padding);
        if (capDensityDrawable == null) {
            capDensityDrawable =
                    new FaderCapDensityDrawable(bucketContainer.getBucket(true),
                            bucketContainer.getMetric());
        }
        Drawable d =
                this.faderCap.getResources().getDrawable(
                        capDensityDrawable.getCapResId(0));
        // The cap size is taken from the cap drawable for index 0 and used for the container width
        // and the label configuration.
        final int capWidth = d.getIntrinsicWidth();
        final int capHeight = d.getIntrinsicHeight();
        this.scale.setScaleModel(new ScaleDecorator(this.capBackground,
                this.faderContainer,
                capWidth));
        this.scaleLabel.setScaleModel(new ScaleLabelConfig(
                "portraitFaderScaleLabelConfigurationAlignmentRight",
                capHeight, Paint.Align.RIGHT, this.scale
                .getMajorLineWidth(), this.faderContainer));
        // The global layout listener is created once and then reused by each bind.
        if (layoutListener == null) {
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (faderCap != null) {
                        // While the cap is being touched and enabled is false, the pass does
                        // nothing.
                        if (faderCap.isTouchActive()
                                && !enabled) {
                        } else {
                            enabled = false;
                            ViewGroup.LayoutParams faderLayoutParams =
                                    faderContainer.getLayoutParams();
                            int scaleHeight = scaleLayout.getHeight();
                            // The container is sized to the scale layout's height and the cap
                            // width; params are written only when they differ, so an unchanged
                            // layout does not trigger another pass.
                            if (faderLayoutParams.height != scaleHeight
                                    || faderLayoutParams.width != capWidth) {
                                faderLayoutParams.height = scaleHeight;
                                faderLayoutParams.width = capWidth;
                                faderContainer.setLayoutParams(faderLayoutParams);
                                scale.invalidate();
                                scaleLabel.invalidate();
                                enabled = true;
                            }
                            // lastCapHeight starts at 1. Travel range and LayoutHelper are
                            // recomputed only when the height changes.
                            if (capContainer.getHeight() != lastCapHeight) {
                                faderCap.updateTravelRange(capContainer.getHeight(),
                                        padding.top, padding.bottom);
                                faderCap.setLayoutParams(faderCap.getLayoutParams());
                                lastCapHeight = capContainer.getHeight();
                                layoutHelper.setBounds(capContainer.getHeight(),
                                        levelScale.getMax(), padding.top,
                                        padding.bottom);
                                enabled = true;
                            }
                            // Margins put the cap centre at the track ends, e.g. cap height 40 and
                            // top padding 4 give topMargin 16.
                            int capInset = capHeight / 2;
                            int topInset = capInset - padding.top;
                            int bottomInset = capInset - padding.bottom;
                            ViewGroup.MarginLayoutParams capLayoutParams =
                                    (ViewGroup.MarginLayoutParams) capContainer.getLayoutParams();
                            if (topInset != capLayoutParams.topMargin
                                    || bottomInset != capLayoutParams.bottomMargin) {
                                capLayoutParams.topMargin = topInset;
                                capLayoutParams.bottomMargin = bottomInset;
                                capContainer.setLayoutParams(capLayoutParams);
                                enabled = true;
                            }
                            // Every handled pass ends with refresh, so the cap follows the latest
                            // sizes.
                            refresh();
                        }
                    }
                }
            };
        }
        addLayoutListener(scaleLayout);
        // The cap works in raw level indexes; onChanged and onSelected convert them to dB.
        this.faderCap.setRange(levelScale.getMin(),
                levelScale.getMax());
        // Send-on-change is turned off; moves are reported to this object as listener.
        this.faderCap.setSendOnChange(false);
        this.faderCap.setOnValueChangeListener(this);
    }

    @Override
    public void refresh(Object... params) {
        if (params[1] == null) {
            params[1] = GroupState.MCA_GROUP;
        }
        if (getGroupTypeOrdinal() != ((GroupState) params[1]).ordinal()) {
            // A new group type is stored and this call returns without redrawing.
            setGroupType((GroupState) params[1]);
            return;
        }
        if (selectedBus != albeRix.getPrimaryBus()) {
            selectedBus = albeRix.getPrimaryBus();
            faderGroup.resetAll();
        }
        refresh();
    }

    /**
     * Action 1, posted by onSelected, resets all groups and reapplies the stored average; with
     * value equal to that average the delta is 0, so min, max and target are recomputed and
     * written again.
     */
    @Override
    public void onRun(Context context, int action, Object... args) {
        if (action != 1) {
            super.onRun(context, action, args);
        } else if (action == 1) {
            faderGroup.resetAll();
            applyValue(faderGroup.getAverage(groupIndex));
        }
    }

    @Override
    public void release() {
        faderCap = null;
        this.bottomImage = null;
        this.topLevelImage = null;
        this.bottomLevelImage = null;
        this.scale = null;
        this.scaleLabel = null;
        this.faderContainer = null;
        this.capContainer = null;
        this.scaleLayout = null;
        this.capBackground = null;
        this.topLevelDrawable = null;
        this.bottomLevelDrawable = null;
        super.release();
    }

    @SuppressLint("NewApi")
    protected final void updateCap() {
        faderCap.setIntValue(getCapOffset());
        Drawable d =
                this.view.getResources().getDrawable(
                        capDensityDrawable.getCapResId(0));
        if (!this.faderCap.getBackground().equals(d)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.faderCap.setBackgroundDrawable(d);
            } else {
                this.faderCap.setBackground(d);
            }
        }
        // The cap shows "D" when connectivity is available and no text otherwise; text is set only
        // when it changes.
        if (ConnectivityTracker.getInstance().isAvailable()) {
            if (!faderCap.getText().equals("D")) {
                faderCap.setText("D");
            }
        } else {
            if (!faderCap.getText().equals("")) {
                faderCap.setText("");
            }
        }
        // Full alpha when the device is connected or connectivity is available, half (0x80)
        // otherwise.
        if (ConnectivityTracker.getInstance().getDeviceConnection().getStatus()
                == DeviceConnection.ConnectionStatus.CONNECTED
                || ConnectivityTracker.getInstance().isAvailable()) {
            if (this.alphaLevel == 0xFF) {
            } else {
                this.alphaLevel = 0xFF;
                this.faderCap.getBackground().setAlpha(this.alphaLevel);
            }
        } else {
            this.alphaLevel = 0x80;
            this.faderCap.getBackground().setAlpha(this.alphaLevel);
        }
        // The bottom image spans the pixels between the group's min and max levels, sized from
        // LayoutHelper.
        int topImagePos = layoutHelper.scaledTop(getMinLevel());
        int bottomImagePos = layoutHelper.scaledBottom(getMaxLevel());
        ViewGroup.MarginLayoutParams bottomParams =
                (ViewGroup.MarginLayoutParams) bottomImage.getLayoutParams();
        int imageSize =
                capContainer.getHeight() - bottomImagePos - topImagePos;
        if ((bottomParams.bottomMargin != topImagePos)
                || bottomParams.height != imageSize) {
            bottomParams.bottomMargin = topImagePos;
            bottomParams.height = imageSize;
            bottomImage.setLayoutParams(bottomParams);
        }
        // Drawable level 0 marks a range past the -144 dB or 10 dB bounds, level 1 one inside
        // them.
        if (isAtBottom()) {
            bottomLevelDrawable.setLevel(0);
        } else {
            bottomLevelDrawable.setLevel(1);
        }
        if (isAtTop()) {
            topLevelDrawable.setLevel(0);
        } else {
            topLevelDrawable.setLevel(1);
        }
    }

    @Override
    public void hide() {
        this.shown = false;
        this.removeLayoutListener(scaleLayout);
    }

    protected int getCapOffset() {
        return this.capOffset;
    }

    protected boolean isAtTop() {
        return atTop;
    }

    @Override
    public void show() {
        this.shown = true;
    }

    protected int getMaxLevel() {
        // Caps the group max at the scale's top index.
        return Math.min(maxPosition, levelScale.getMax());
    }

    protected int getGroupTypeOrdinal() {
        return groupType.ordinal();
    }

    @Override
    public void onSelected(int capOffset) {
        float value = levelScale.toDecibels(capOffset);
        applyValue(value);
        faderGroup.setAverage(groupIndex, value);
        faderGroup.touchGroup(groupIndex, false);
        // When connectivity is unavailable, a background thread waits 1200 ms and then runs action
        // 1 on the UI thread through onRun.
        if (!ConnectivityTracker.getInstance().isAvailable()
                && !ConnectivityTracker.getInstance().isAvailable()) {
            final ChannelFaderView outer = this;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Context context = null;
                    if (view != null) {
                        context = view.getContext();
                    }
                    actionRunner.runOnUi(outer, null,
                            handler, context, 1);
                }
            }).start();
        }
    }

    protected boolean isAtBottom() {
        return atBottom;
    }

    protected int getMinLevel() {
        // Keeps the group min at or above the scale's bottom index.
        return Math.max(minPosition, levelScale.getMin());
    }

    @Override
    public void onChanged(Movable movable, int oldValue, int newValue) {
        faderGroup.touchGroup(groupIndex, true);
        applyValue(levelScale.toDecibels(newValue));
    }

    public void setRange(float minLevel, float maxLevel) {
        // Converts the dB bounds into raw indexes for updateCap.
        minPosition = levelScale.fromDecibels(minLevel);
        maxPosition = levelScale.fromDecibels(maxLevel);
        atBottom = minLevel < -144;
        atTop = maxLevel > 10;
    }

    public void setCapOffset(int capOffset) {
        this.capOffset = capOffset;
    }

    public void setGroupType(GroupState state) {
        this.groupType = state;
    }

    @Override
    public void refresh() {
        if (getGroupTypeOrdinal() == GroupState.MCA_GROUP.ordinal()) {
            setCapOffset(faderGroup.getMixLevel(groupIndex));
            setRange(faderGroup.getMinLevel(groupIndex),
                    faderGroup.getMaxLevel(groupIndex));
            updateCap();
            faderCap.setVisibility(visibilityFor(true));
        } else {
            faderCap.setVisibility(visibilityFor(false));
        }
    }

    /**
     * A hidden cap is INVISIBLE, not GONE, so it still keeps its space.
     */
    protected int visibilityFor(boolean visible) {
        if (visible) {
            return View.VISIBLE;
        }
        return View.INVISIBLE;
    }

    /**
     * Maps raw level indexes to pixel offsets inside capContainer; setBounds must run first, and
     * before it scale is 0.
     */
    private class LayoutHelper {
        private int size;
        private int total;
        private float topRatio;
        private float bottomRatio;
        private float scale;
        private float ratio;

        private LayoutHelper() {
            size = 0;
            total = 0;
            topRatio = 0;
            bottomRatio = 0;
            scale = 0;
            ratio = 0;
        }

        private int scaledTop(int top) {
            // scaledTop is the pixel offset of a level; e.g. with scale 0.36, level 500 gives 180.
            int result = (int) (top * scale);
            ratio = (float) result / size;
            result = (int) (size * ratio);
            return result;
        }

        private int scaledBottom(int bottom) {
            // Measures from the top index and adds both padding ratios; e.g. size 400, total 1000,
            // padding ratio 0.05 each: level 800 gives 72, ratio 0.18, then 400 × 0.28 = 112.
            int result = (int) ((total - bottom) * scale);
            ratio = (float) result / size;
            result = (int) (size * (ratio + topRatio + bottomRatio));
            return result;
        }

        private void setBounds(int size, int total, int insetTop, int insetBottom) {
            this.size = size;
            this.total = total;
            topRatio = (float) insetTop / size;
            bottomRatio = (float) insetBottom / size;
            // Usable pixels divided by the index range; e.g. size 400, padding 20 and 20, total
            // 1000 give 360 / 1000 = 0.36.
            scale = (int) (size * (1 - bottomRatio - topRatio)) / (float) total;
        }
    }
}
