/*
 * Links a checkable Android view to a list of (setting name, Parameter) entries and works out each
 * entry's current value. A value is taken from a stored value object, the Parameter, a shared
 * cache, or a backend match. The constructor creates the first entry, and addEntry appends more,
 * optionally mapping them into the value array through valueIndices. A static reference tracks one
 * current binding; a different current binding is sent onDeselected and dropped before it is
 * replaced. postRefresh resolves all values with getValues and passes them to a UiThreadRunner
 * with this binding as the UiAction, and onRun refreshes only while shown is set.
 */
package choice;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import app.binding.SourcedBinding;
import app.mixer.Parameter;
import appcore.AppComponents;
import appcore.RuntimeConfig;
import dialogs.UiAction;
import dialogs.UiThreadRunner;
import layout.BucketContainer;
import ui.touch.CheckedChangeListener;
import ui.touch.HoldTouchListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Base binding between a checkable view and one or more setting entries.
 */
public abstract class CheckableBinding implements WidgetController, UiAction {

    static {
        // Registers two named bucket layouts with RuntimeConfig once, when the class is first
        // loaded, before any binding exists.
        RuntimeConfig.registerLayout("scstIconsetPortraitBucketsX", new BucketContainer(true, true, 2,
                new int[][] {
                        { 0, 0},
                        { 319,  454 },
                        { 419,   639 },
                        { 559,  959 },
                        { 719,  1199 }
                } ));
        RuntimeConfig.registerLayout("scstIconsetLandscapeBucketsX", new BucketContainer(false, true, 3,
                new int[][] {
                        { 0, 0},
                        { 470,  280 },
                        { 639,   479 },
                        { 779,  639 },
                        { 1079,  959 },
                        { 1379,  1199 }
                } ));
    }
    /**
     * Shared by every binding, so at most one binding is current at a time.
     */
    private static CheckableBinding current = null;

    protected Object value;
    /**
     * Slot i holds the entry index whose value is element i of an array value, or -1 when no entry
     * is mapped to that slot.
     */
    protected int[] valueIndices;
    private final int checkIndex;
    protected View view;

    protected final SourcedBinding tracker;
    protected List<View> extraViews;
    HoldTouchListener touchListener;
    CheckedChangeListener checkedListener;
    private RadioGroup radioGroup;
    protected boolean shown;
    protected boolean enabled;
    protected final Handler handler;
    protected UiThreadRunner actionRunner;
    protected ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
    protected final List<Pair<String,Parameter>> entries;
    protected List<Integer> indices;
    private boolean hasValue() {
        return value != null;
    }
    /**
     * Lookup order: the stored value mapped to this entry, then the Parameter's conversion of the
     * setting name, then the cache. A found value is coerced by the Parameter. With valueIndices
     * {0,2} and value {a,b}, index 2 yields b, while index 1 falls through to convertString and
     * then to the cache.
     */
    protected Object resolveValue(int index) {
        Object val;
        String setting = entries.get(index).first;
        Parameter p = entries.get(index).second;
        val = null;

        if(hasValue() && valueIndices.length > 0) {
            for (int i = 0; i < valueIndices.length; i++) {
                if (index == valueIndices[i]) {
                    val = value instanceof Object[] ?
                            ((Object[]) value)[i] :
                            value;
                    break;
                }
            }
        }
        if(val == null)
        {
            // Runs when the value is set but no slot maps to this index, or the slot holds null.
            val = p != null ? p.convertString(setting) : null;    // value may be set but no entry value

            if(val == null) {
                val = AppComponents.getInstance().getCache().get(setting);
            }
        }
        if(p != null) {
            if(val != null) {
                val = p.coerce(val);
            }
            else
            {
                int idx = AppComponents.getInstance().getBackend().match(setting, true).getScore();
                val = p.getValueAt(idx);
                if(setting != null && val != null)
                {
                    AppComponents.getInstance().getCache().put(setting, p.resolveValue(idx));
                }
            }
        }

        return val;
    }

    private static void clearCurrent() { current = null; }

    public void onDeselected() { }  // Default NOP

    /**
     * Makes the given binding the current one, first notifying and dropping a different
     * current binding.
     *
     * @param w the binding to compare against the current one and possibly keep.
     *
     * @param keepRef whether to keep w as the current binding.
     */
    private static void setCurrent(CheckableBinding w, boolean keepRef)  {
        // Uses equals, so a binding equal to the current one is neither deselected nor replaced.
        if(current != null && !current.equals(w)) {
            current.onDeselected();
            clearCurrent();
        }
        // With keepRef false, the call only drops a different current binding; this is how
        // activate and unlatch deselect others without becoming current.
        if(keepRef)
            current = w;
    }
    public CheckableBinding(String setting, Parameter p, View v, Object valueHandle, int index, SourcedBinding tracker) {
        shown = false;
        touchListener = null;
        extraViews  = null;
        value = null;
        radioGroup = null;
        handler = new Handler();
        actionRunner = new UiThreadRunner();
        indices = new ArrayList<>();
        enabled = true;
        entries = new ArrayList<>();
        entries.add(new Pair<>(setting, p));
        view = v;
        value = valueHandle;

        // For each value entry default invalid index assignment. Nested of nested objects cannot be used here
        if(valueHandle instanceof Object[]) {
            valueIndices = new int[((Object[])valueHandle).length];
            for(int i = 0; i < valueIndices.length; i++)
            {
                valueIndices[i] = -1;
            }
        }
        else
        {
            valueIndices = new int[] { -1 };
        }
        this.tracker = tracker;
        this.checkIndex = index;
    }

    /**
     * With updateIndices false, the entry is named but takes no part in the value array, so
     * resolveValue falls back to the Parameter or the cache for it.
     */
    protected final void addEntry(String setting, Parameter p, boolean updateIndices) {
        entries.add(new Pair<>(setting, p));
        if(updateIndices) {
            // The first mapped entry reuses the initial -1 slot. After the constructor entry plus
            // one addEntry call, valueIndices becomes {1} and value is left unchanged.
            if (valueIndices.length == 1 && valueIndices[0] == -1) {
                valueIndices[0] = entries.size() - 1;
            } else {
                // Later mapped entries grow both arrays by one slot. From valueIndices {1}, the
                // next addEntry gives {1,2}.
                int[] newIndices = new int[valueIndices.length + 1];
                System.arraycopy(valueIndices, 0, newIndices, 0, valueIndices.length);
                valueIndices = newIndices;
                valueIndices[valueIndices.length - 1] = entries.size() - 1;

                // Update value, infer array members from the previous ones
                // Nested of nested objects cannot be used
                Object newValue = new Object[valueIndices.length];
                // A single non-array value is copied into every slot, so value x becomes {x, x}.
                if(valueIndices.length > 1 && !(value instanceof Object[]))
                {
                    // Distributing the non-array to each index
                    for(int i = 0; i < valueIndices.length; i++) {
                        ((Object[]) newValue)[i] = value;
                    }
                }
                else
                {
                    // An existing array keeps its elements, and each new slot is filled with
                    // element 0. For example, {a} becomes {a, a}.
                    System.arraycopy(value, 0, newValue, 0, ((Object[]) value).length);
                    int missing = valueIndices.length - ((Object[]) value).length;
                    for(int d = missing; d > 0; d--) {
                        ((Object[]) newValue)[valueIndices.length - d] = ((Object[]) value)[0];
                    }
                }
                value = newValue;
            }
        }
    }

    @Override
    public abstract void refresh(Object...params);
    public abstract void refresh();
    @Override
    public void release() {
        view = null;
        radioGroup = null;
        if(extraViews != null)
            extraViews.clear();
        // Unregisters this binding as current, so it no longer receives onDeselected.
        clearIfCurrent();
        releaseTouchListener();
    }
    public final void clearIfCurrent() {
        if(current != null && equals(current)) {
            clearCurrent();
        }
    }
    public boolean isShown() { return shown; }

    protected void setCheckedListener(CheckedChangeListener listener) {
        if(view instanceof CompoundButton) {
            checkedListener = listener;
            ((CompoundButton) view).setOnCheckedChangeListener(listener);
        }
    }

    protected void onClearCheck() { }

    public HoldTouchListener getTouchListener() {
        return touchListener;
    }

    protected void setTouchListener(HoldTouchListener listener) {
        touchListener = listener;
        view.setOnTouchListener(listener);
    }

    /**
     * Null when returnList is false; mergeChanges then returns the null unchanged.
     */
    protected List<Pair<String, Boolean>> createChangeList(boolean returnList, boolean subscribe)
    {
        return returnList ? new ArrayList<>() : null;
    }

    /**
     * Only entries with a name take part. If changes is [(a,true)], value is false and the entries
     * are a and b, then (a,true) is removed as cancelled and (b,false) is appended.
     */
    protected List<Pair<String, Boolean>> mergeChanges(List<Pair<String, Boolean>> changes, boolean value) {

        // An opposite pending change for an entry is removed, otherwise the new state is added
        if (changes != null) {
            // Taken once before the loop, so an empty incoming list gets every named entry
            // appended without searching.
            boolean hadChanges = changes.size() > 0;
            boolean seen;
            for (int i = 0; i < entries.size(); i++) {
                seen = false;
                if (entries.get(i).first == null)
                    continue;

                if (hadChanges) {
                    for (int j = 0; j < changes.size(); j++) {
                        if (changes.get(j).first != null &&
                                changes.get(j).first.equals(entries.get(i).first) &&
                                changes.get(j).second != value) {
                            changes.remove(j);      // Inverted changes
                            seen = true;
                            break;
                        }
                    }
                }
                if(!hadChanges || !seen)
                    changes.add(new Pair<>(entries.get(i).first, value));
            }
        }

        return changes;
    }

    /**
     * The Parameter is chosen in this order: the given one, then the existing one at this index
     * unless ignoreParam is set, then the backend match format for the new name.
     */
    public void setEntry(int index, String name, Parameter p, boolean ignoreParam) {
        if(p == null && !ignoreParam) {
            p = entries.get(index).second;
        }
        p = p == null ? AppComponents.getInstance().getBackend().match(name, false).getFormat() : p;

        entries.set(index, new Pair<>(name, p));
    }

    @Override
    public void bindViews(View... vs) {
        // Rebinding the same primary view returns early, so the extra views and the radio group
        // are left untouched.
        if(this.view != null && this.view.equals(vs[0]))
            return;

        this.view = vs[0];
        if(vs.length > 1) {
            if (extraViews == null)
                extraViews = new ArrayList<>();
            // Extra view i is stored at slot i-1, replacing an earlier one there or appending when
            // the list is shorter.
            for(int i = 1; i < vs.length; i++) {
                if (extraViews.size() < i)
                    extraViews.add(vs[i]);
                else
                    extraViews.set(i - 1, vs[i]);
            }
        }
        if(this.view != null) {
            ViewParent parent = this.view.getParent();
            // Only the direct parent counts as the radio group that checkInRadioGroup works on.
            if(parent instanceof RadioGroup) {
                radioGroup = (RadioGroup) parent;
            } else {
                radioGroup = null;  // Reset on view swap
            }
        }
    }

    @Override
    public final void postRefresh(int... indices) {
        UiAction callback = this;
        Object[] vals = getValues(indices);
        // The context is null when no view is bound; -1 is passed as the action code.
        actionRunner.runOnUi(callback, null, handler, view != null ? view.getContext() : null, -1, vals);
    }

    public boolean isInRadioGroup() {
        return radioGroup != null;
    }

    /**
     * A null value is never stored and reports no change.
     */
    @Override
    public final boolean updateValue(Object val, String name) {
        boolean ret = false;

        hasValue();
        ret = val != null && setValueFor(val, name);
        return ret;
    }

    /**
     * Stores a new value for the named entry when the value is an array, otherwise for the
     * single value.
     *
     * @param val the value object to store
     * @param name the entry name assigned to the value
     * @return whether the stored value changed
     */
    private final boolean setValueFor(Object val, String name) {
        boolean changed = false;
        // With a name and an array value, only the slot mapped to that entry's index changes. An
        // unknown name, or a name whose entry has no slot, returns false.
        if(name != null && value instanceof Object[]) {
            Object[] array = ((Object[])value);
            for(int i = 0; i < entries.size(); i++)
            {
                if(name.equals(entries.get(i).first)) {
                    for(int j = 0; j < valueIndices.length; j++) {
                        if (i == valueIndices[j]) {
                            // j presents a suitable index to the value array
                            if(!val.equals(array[j])) {
                                array[j] = val;
                                value = array;
                                changed = true;
                            }
                            return changed;
                        }
                    }
                    return false;
                }
            }
            return false;
        }
        if (!(value instanceof Object[])) {
            if (val.equals(value))
                return false;
            value = val;
        } else {
            Object[] array = ((Object[]) value);
            // Without a name, an array value is updated only when it has exactly one element.
            if (array.length != 1 || val.equals(array[0]))
                return false;
            array[0] = val;
            value = array;
        }
        return true;
    }

    public boolean isOn() {
        return view instanceof Checkable ? ((Checkable)view).isChecked() : false;
    }
    public void activate() {
        if(view instanceof Checkable) {
            ((Checkable)view).setChecked(true);
        }
        updateCurrent(false);
    }
    public void unlatch() {
        if(view instanceof Checkable) {
            ((Checkable) view).setChecked(false);
        }
        updateCurrent(false);
    }

    public final void updateCurrent(boolean makeCurrent) {
        setCurrent(this, makeCurrent);
    }
    /**
     * A checkIndex of -1 clears the group and calls onClearCheck. An index of zero or more checks
     * that child, capped at the last child, so 5 with three children checks child 2. Any other
     * negative index checks this binding's own view.
     */
    public void checkInRadioGroup() {
        if(radioGroup != null) {
            if(checkIndex == -1) {
                radioGroup.clearCheck();
                onClearCheck();
            }
            else if(checkIndex >= 0){
                int index = radioGroup.getChildCount() <= checkIndex ? radioGroup.getChildCount()-1 : checkIndex;
                Checkable checkable = ((Checkable) radioGroup.getChildAt(index));
                checkable.setChecked(true);
            }
            else
                ((Checkable) view).setChecked(true);
        }
    }
    public void releaseTouchListener() {
        if(touchListener != null) {
            touchListener.clear();
            touchListener = null;
        }
    }

    /**
     * Resolves the values of all entries.
     *
     * @return the resolved values, or null when indices are given and none of them is tracked
     * by this binding
     */
    @Override
    public Object[] getValues(int... indices) {
        // A call without indices always resolves. Given indices, all entries are resolved if any
        // one of them is in the indices list, and null is returned if none is.
        boolean query = indices == null || indices.length == 0;
        if(!query)
        {
            for(int i : indices) {
                if(this.indices.contains(i)) {
                    query = true;
                    break;
                }
            }
        }
        Object[] vals;
        if(query) {
            vals = new Object[entries.size()];
            for (int i = 0; i < entries.size(); i++)
                vals[i] = resolveValue(i);
        } else {
            vals = null;
        }
        return vals;
    }
    @Override
    public List<Pair<String, Boolean>> getChangeList(boolean returnList, boolean subscribe) {
        return createChangeList(returnList, subscribe);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void removeLayoutListener(View v) {
        if(this.layoutListener != null && v != null) {
            // Before Jelly Bean, only the older method name exists for removing the listener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                v.getViewTreeObserver().removeGlobalOnLayoutListener(this.layoutListener);
            } else {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this.layoutListener);
            }
        }
    }
    @Override
    public void onRun(Context context, int actionCode, Object... data) {
        // Values delivered while the binding is not shown are dropped.
        if(shown) {
            refresh(data);
        }
    }

    protected void addLayoutListener(View v) {
        if(layoutListener != null)
            v.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Get the list of setting names of the entries of this binding.
     */
    @Override
    public List<String> getNames() {
        List<String> names = new ArrayList<>();
        for(Pair<String,Parameter> entry : entries)
            names.add(entry.first);
        return names;
    }
}
