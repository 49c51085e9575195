/*
 * Abstract bridge for view transitions held as plain Objects: subclasses implement the target,
 * merge, epicenter and shared-element operations. This class adds helpers that walk view trees and
 * move transition names around. swapViewNames and the restoreNames methods put names back later
 * through PreDrawHelper.runOnPreDraw, so changed names stay in place until that runnable runs.
 * mapNamedViews, addVisibleViews and collectViews gather views from a hierarchy.
 */
package transition;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import compat.view.ViewCompat;
import compat.view.ViewGroupHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

abstract public class TransitionImpl {

	abstract public Object cloneTransition(Object transition);

	/**
	 * A null list and an empty list both count as empty.
	 */
	protected static boolean isNullOrEmpty(List list) {
		return list == null || list.isEmpty();
	}

	public abstract void addTarget(Object transition, View view);

	public abstract void addTargets(Object transition, ArrayList<View> views);

	public abstract void beginDelayedTransition(ViewGroup sceneRoot, Object transition);

	public abstract boolean canHandle(Object transition);

	public abstract Object wrapInSet(Object transition);

	public abstract Object mergeTransitionsTogether(Object transition1, Object transition2,
			Object transition3);

	public abstract Object mergeTransitionsInSequence(Object transition1,
			Object transition2, Object transition3);

	public abstract void excludeTarget(Object transition, View view);

	public abstract void replaceTargets(Object transition, ArrayList<View> oldTargets,
			ArrayList<View> newTargets);

	public abstract void setEpicenterTarget(Object transition, View view, ArrayList<View> views);

	public abstract void configureSharedTransition(Object shared, Object exit,
			ArrayList<View> sharedViews, Object enter, ArrayList<View> enteringViews,
			Object overlay, ArrayList<View> overlayViews);

	protected void getBoundsOnScreen(View view, Rect epicenter) {
		int[] loc = new int[2];
		view.getLocationOnScreen(loc);
		// The rect is the screen origin plus the view's size; origin (10, 20) with size 100×50
		// gives (10, 20, 110, 70).
		epicenter.set(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight());
	}

	public abstract void setEpicenter(Object transition, Rect rect);

	public abstract void removeTarget(Object transition, View view);

	public abstract void setTargetSet(Object transition, View transitionTarget,
			ArrayList<View> sharedElements);

	public abstract void replaceTargetSet(Object transition, ArrayList<View> nonExitingViews,
			ArrayList<View> enteringViews);


	

	// captures name of the sharedElements and replaces them with "null"
	ArrayList<String> captureNames(ArrayList<View> sharedElements) {
		// The returned names line up by index with sharedElements. Each view's name is cleared
		// after it is read, so the caller is left to restore them.
		ArrayList<String> strings = new ArrayList<String>();
		for (int i = 0, size = sharedElements.size(); i < size; i++) {
			View v = sharedElements.get(i);
			strings.add(ViewCompat.getTransitionName(v));
			ViewCompat.setTransitionName(v, null);
		}
		return strings;
	}

	void mapNamedViews(Map<String, View> namedViews, View root) {
		// An invisible view skips its whole subtree. With duplicate names, the view met later in
		// depth-first order wins.
		if (root.getVisibility() != View.VISIBLE) {
			return;
		}
		String transitionName = ViewCompat.getTransitionName(root);
		if (transitionName != null) {
			namedViews.put(transitionName, root);
		}
		if (root instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) root;
			for (int i = 0, count = parent.getChildCount(); i < count; i++) {
				View checkView = parent.getChildAt(i);
				mapNamedViews(namedViews, checkView);
			}
		}
	}

	/**
	 * Linear reverse lookup that returns the first matching key in the map's iteration order, or
	 * null if there is none; value must be non-null.
	 */
	static String findKeyForValue(Map<String, String> map, String value) {
		Set<Entry<String, String>> entrySet = map.entrySet();
		Iterator<Entry<String, String>> iterator = entrySet.iterator();
		while (iterator.hasNext()) {
			Entry<String, String> entry = iterator.next();
			if (value.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}

	void addVisibleViews(ArrayList<View> views, View view) {
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup) view;
				// A transition group is added whole and not descended into, so only visible leaves
				// and visible transition groups end up in the list.
				if (ViewGroupHelper.isTransitionGroup(viewGroup)) {
					views.add(viewGroup);
				} else {
					int count = viewGroup.getChildCount();
					for (int i = 0; i < count; i++) {
						View child = viewGroup.getChildAt(i);
						addVisibleViews(views, child);
					}
				}
			} else {
				views.add(view);
			}
		}
	}

	protected static void collectViews(List<View> views, View view) {
		// count marks the entries present before this call, and duplicates are checked only
		// against those. The loop then walks the new entries breadth-first, appending each
		// ViewGroup's children; with 2 earlier entries the root lands at index 2 and its children
		// follow from index 3. New entries need no check among themselves, since each view has one
		// parent.
		int count = views.size();
		if (containsView(views, view, count)) {
			return;
		}
		views.add(view);
		for (int i = count; i < views.size(); i++) {
			view = views.get(i);
			if (view instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup) view;
				int childCount = viewGroup.getChildCount();
				for (int j = 0; j < childCount; j++) {
					View child = viewGroup.getChildAt(j);
					if (containsView(views, child, count) == false) {
						views.add(child);
					}
				}
			}
		}
	}

	private static boolean containsView(List<View> views, View view, int count) {
		for (int i = 0; i < count; i++) {
			if (views.get(i) == view) {
				return true;
			}
		}
		return false;
	}

	void restoreNamesOnGroup(ViewGroup viewGroup, final ArrayList<View> views,
			final Map<String, String> names) {
		final Runnable run = new Runnable() {
			@Override
			public void run() {
				int count = views.size();
				for (int i = 0; i < count; i++) {
					View view = views.get(i);
					String newName = ViewCompat.getTransitionName(view);
					// names maps a view's current name to the name to put back.
					String mapName = names.get(newName);
					ViewCompat.setTransitionName(view, mapName);
				}
			}
		};
		PreDrawHelper.runOnPreDraw(viewGroup, run);
		return;
	}

	void restoreNamesOnView(View view, final ArrayList<View> views,
			final Map<String, String> names) {
		final Runnable run = new Runnable() {
			@Override
			public void run() {
				int count = views.size();
				for (int i = 0; i < count; i++) {
					View view = views.get(i);
					String transitionName = ViewCompat.getTransitionName(view);
					// Unnamed views are skipped; a named view gets the key whose value equals its
					// current name, or null when no key matches.
					if (transitionName != null) {
						String mapName = findKeyForValue(names, transitionName);
						ViewCompat.setTransitionName(view, mapName);
					}
				}
			}
		};
		PreDrawHelper.runOnPreDraw(view, run);
		return;
	}

	void swapViewNames(View sceneRoot, final ArrayList<View> views, final ArrayList<View> newViews,
			final ArrayList<String> viewNames, Map<String, String> sharedNames) {
		// views must hold at least newViews.size() entries, lined up with viewNames. sharedNames
		// needs an entry for every non-null old name, because uniqueID is dereferenced.
		final int numUniqueIds = newViews.size();
		final ArrayList<String> tempNames = new ArrayList<String>();
		// move transition names from the old views to the matching new views
		for (int i = 0; i < numUniqueIds; i++) {
			View view = views.get(i);
			String name = ViewCompat.getTransitionName(view);
			tempNames.add(name);
			// The old view loses its name, and the new view whose viewNames entry equals the
			// shared ID takes it over.
			if (name != null) {
				ViewCompat.setTransitionName(view, null);
				String uniqueID = sharedNames.get(name);
				for (int j = 0; j < numUniqueIds; j++) {
					if (uniqueID.equals(viewNames.get(j))) {
						ViewCompat.setTransitionName(newViews.get(j), name);
						break;
					}
				}
			}
		}
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Deferred restore: new views get their viewNames entries back and old views their
				// saved names, nulls included.
				for (int i = 0; i < numUniqueIds; i++) {
					ViewCompat.setTransitionName(newViews.get(i), viewNames.get(i));
					ViewCompat.setTransitionName(views.get(i), tempNames.get(i));
				}
			}
		};
		PreDrawHelper.runOnPreDraw(sceneRoot, runnable);
		return;
	}

	

}
