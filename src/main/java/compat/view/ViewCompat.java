package compat.view;

import android.animation.ValueAnimator;
import android.os.Build;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import resources.ResourceIds;

public class ViewCompat {
	
	private static final AtomicInteger nextViewId = new AtomicInteger(1);
	private static WeakHashMap<View, Object> viewTags = null;
	private static WeakHashMap<View, String> transitionNames;
	private static boolean initialized = false;
	

    /**
     * Per-view record of which view claimed each held key. Used before API 28 (P); from P on, both
     * static entry points return false without touching it.
     */
    static class KeyEventTracker {
        private static final ArrayList<WeakReference<View>> pendingViews = new ArrayList<>();
        private WeakHashMap<View, Boolean> ancestorViews = null;
        private SparseArray<WeakReference<View>> keyTargets = null;
        private WeakReference<KeyEvent> lastKeyEvent = null;

        /**
         * The tracker lives in a tag on the given view, so it is created on that view's first key
         * event and reused afterwards.
         */
        static KeyEventTracker getOrCreateTracker(View view) {
            KeyEventTracker tracker =
                    (KeyEventTracker) view.getTag(ResourceIds.KeyEventTrackerTagId);
            if (tracker == null) {
                tracker = new KeyEventTracker();
                view.setTag(ResourceIds.KeyEventTrackerTagId, tracker);
            }
            return tracker;
        }

        /**
         * Performs a depth-first search of the view tree to detect a view that claims to handle an
         * {@link KeyEvent}. The search only traverses views recorded in the ancestor set.
         *
         * @param v     The target view for a key event.
         * @param event A key event.
         * @return The first descendant view that claims to consume the event, or {@code null} if
         * none is found
         */
        private View findKeyTarget(View v, KeyEvent event) {
            if (ancestorViews == null || !ancestorViews.containsKey(v)) {
                // Current key event sequence is not targeting this view. Exclude branch from search.
                return null;
            }
            if (v instanceof ViewGroup) {
                // Perform a depth-first search (last child first).
                ViewGroup vg = (ViewGroup) v;
                for (int i = vg.getChildCount() - 1; i >= 0; i--) {
                    View child = vg.getChildAt(i);
                    View target = findKeyTarget(child, event);
                    if (target != null) {
                        return target;
                    }
                }
            }
            // Children are tried before the view itself, so the deepest claiming view in the
            // ancestor set wins.
            if (dispatchToListeners(v, event)) {
                return v;
            }
            return null;
        }

        private SparseArray<WeakReference<View>> getKeyTargets() {
            if (keyTargets == null) {
                keyTargets = new SparseArray<>();
            }
            return keyTargets;
        }

        /**
         * Dispatches the given event to the set of {@link UnhandledKeyListener}s
         * associated with {@code v}, stopping at the first one that returns {@code true}.
         */
        private boolean dispatchToListeners(View v, KeyEvent event) {
            // The tag must hold an ArrayList of listeners, or the cast throws. Listeners at higher
            // indices are asked first.
            ArrayList<UnhandledKeyListener> listeners =
                    (ArrayList<UnhandledKeyListener>)
                            v.getTag(ResourceIds.UnhandledKeyListenersTagId);
            if (listeners != null) {
                for (int i = listeners.size() - 1; i >= 0; i--) {
                    if (listeners.get(i).onUnhandledKeyEvent(v, event)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Rebuilds the ancestor set from pendingViews: every live view plus each View parent up to
         * the root. Entries whose view was collected are dropped from pendingViews.
         */
        private void updateAncestors() {
            if (ancestorViews != null) {
                ancestorViews.clear();
            }
            // With nothing pending, the set stays empty or null, so findKeyTarget returns null for
            // every view.
            if (pendingViews.isEmpty()) {
                return;
            }
            synchronized (pendingViews) {
                if (ancestorViews == null) {
                    ancestorViews = new WeakHashMap<>();
                }
                // Walks backwards so remove(i) cannot shift entries not yet visited.
                for (int i = pendingViews.size() - 1; i >= 0; i--) {
                    View v = pendingViews.get(i).get();
                    if (v != null) {
                        ancestorViews.put(v, Boolean.TRUE);
                        // Update set to include all the ancestors of the view.
                        for (ViewParent vp = v.getParent(); vp instanceof View; vp = vp.getParent()) {
                            ancestorViews.put((View) vp, Boolean.TRUE);
                        }
                    } else {
                        pendingViews.remove(i);
                    }
                }
            }
        }

        boolean preDispatchKeyEvent(View v, KeyEvent event) {
            // Update ancestor views only if a new sequence of key events has started.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                updateAncestors();
            }
            // Dispatch to the target that may handle this event on pre IME.
            View target = findKeyTarget(v, event);
            // The claiming view is remembered by key code, so later events of the same key go to
            // it in postDispatchKeyEvent. Modifier keys are never remembered.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int keyCode = event.getKeyCode();
                if (target != null && !KeyEvent.isModifierKey(keyCode)) {
                    getKeyTargets().put(keyCode, new WeakReference<View>(target));
                }
            }
            return target != null;
        }

        /**
         * Returns true whenever a target was recorded for the key code, even if that view has
         * since been collected or detached.
         */
        boolean postDispatchKeyEvent(KeyEvent event) {
            // Discard an event that was already processed.
            if (lastKeyEvent != null && lastKeyEvent.get() == event) {
                return false;
            }
            // Cache the latest processed event to avoid duplicated processing.
            lastKeyEvent = new WeakReference<>(event);

            View target = null;
            WeakReference<View> targetRef = null;
            SparseArray<WeakReference<View>> targets = getKeyTargets();
            // When a key is released, its stored down reference is removed.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                int index = targets.indexOfKey(event.getKeyCode());
                if (index >= 0) {
                    targetRef = targets.valueAt(index);
                    targets.removeAt(index);
                }
            }
            if (targetRef == null) {
                targetRef = targets.get(event.getKeyCode());
            }
            if (targetRef != null) {
                target = targetRef.get();
            }
            // A collected or detached target gets no call, but the event still counts as handled.
            if (target != null && ViewCompat.isAttachedToWindow(target)) {
                dispatchToListeners(target, event);
            }
            return targetRef != null;
        }
    }
	
	@SuppressWarnings("unchecked")
	public static WindowInsetsCompat dispatchApplyWindowInsets(View v,
			WindowInsetsCompat insets) {
		// Below Lollipop the insets are returned unchanged. A result that is not the instance
		// passed in is copied into a new WindowInsets before wrapping.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			WindowInsets unwrapped = (WindowInsets) WindowInsetsCompat
					.toPlatform(insets);
			WindowInsets result = v.dispatchApplyWindowInsets(unwrapped);
			if (result != unwrapped) {
				unwrapped = new WindowInsets(result);
			}
			return WindowInsetsCompat.fromPlatform(unwrapped);
		}
		return insets;
	}
	
	static boolean preDispatchKeyEvent(View v, KeyEvent event) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return false;
        }
        return KeyEventTracker.getOrCreateTracker(v).preDispatchKeyEvent(v, event);
    }
	
	static boolean postDispatchKeyEvent(View v, KeyEvent event) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return false;
        }
        return KeyEventTracker.getOrCreateTracker(v).postDispatchKeyEvent(event);
    }
	
	/**
	 * Below API 16 this reports 0, which is View.IMPORTANT_FOR_ACCESSIBILITY_AUTO.
	 */
	public static int getImportantForAccessibility(View v) {
		if (Build.VERSION.SDK_INT >= 16) {
			return v.getImportantForAccessibility();
		}
		return 0;
	}
	
	/**
	 * Below Lollipop, names live in a weak map keyed by view, so they go away with the view. A
	 * view that never had a name gives null.
	 */
	public static String getTransitionName(View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return view.getTransitionName();
		} else {
			if (transitionNames == null) {
				return null;
			}
			return transitionNames.get(view);
		}
	}
	
	public static boolean hasOverlappingRendering(View view) {
		if (Build.VERSION.SDK_INT >= 16) {
			return view.hasOverlappingRendering();
		}
		return true;
	}
	
	public static boolean isAttachedToWindow(View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return view.isAttachedToWindow();
		}
		// Before KitKat, a non-null window token is taken as being attached.
		return view.getWindowToken() != null;
	}
	
	@SuppressWarnings("unchecked")
	public static WindowInsetsCompat onApplyWindowInsets(View v,
			WindowInsetsCompat insets) {
		// Unlike dispatchApplyWindowInsets, this calls only the view's own onApplyWindowInsets.
		// Children and any registered listener are not involved.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			WindowInsets unwrapped = (WindowInsets) WindowInsetsCompat
					.toPlatform(insets);
			WindowInsets result = v.onApplyWindowInsets(unwrapped);
			if (result != unwrapped) {
				unwrapped = new WindowInsets(result);
			}
			return WindowInsetsCompat.fromPlatform(unwrapped);
		}
		return insets;
	}
	
	public static void postInvalidate(View view) {
		if (Build.VERSION.SDK_INT >= 16) {
			view.postInvalidateOnAnimation();
		} else {
			view.postInvalidate();
		}
	}
	
	public static void postOnAnimation(View view, Runnable action) {
		if (Build.VERSION.SDK_INT >= 16) {
			view.postOnAnimation(action);
		} else {
			// Below API 16 the next animation frame is approximated by posting after
			// ValueAnimator's frame delay.
			view.postDelayed(action, ValueAnimator.getFrameDelay());
		}
	}
	
	public static void setAccessibilityDelegate(View v,
			ViewAccessibilityDelegate delegate) {
		// Null clears the delegate. Otherwise the delegate's bridge is installed, not the delegate
		// itself.
		v.setAccessibilityDelegate(delegate == null ? null
				: delegate.getBridge());
	}
	
	/**
	 * Below API 16 this does nothing.
	 */
	public static void setImportantForAccessibility(View v, int mode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			v.setImportantForAccessibility(mode);
		} else if (Build.VERSION.SDK_INT >= 16) {
			// NO_HIDE_DESCENDANTS is unknown before KitKat. It falls back to NO, which hides this
			// view but leaves its descendants reachable.
			if (mode == View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS) {
				mode = View.IMPORTANT_FOR_ACCESSIBILITY_NO;
			}
			v.setImportantForAccessibility(mode);
		}
		
	}
	
	public static void setOnApplyWindowInsetsListener(
	        View v, final WindowInsetsListener listener) {
        // Below Lollipop no listener is registered at all. Null removes any existing one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (listener == null) {
                v.setOnApplyWindowInsetsListener(null);
                return;
            }
            v.setOnApplyWindowInsetsListener(
                    new View.OnApplyWindowInsetsListener() {
                        @Override
                        public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                            WindowInsetsCompat compatInsets = WindowInsetsCompat.fromPlatform(insets);
                            compatInsets = listener.applyWindowInsets(v, compatInsets);
                            return (WindowInsets) WindowInsetsCompat.toPlatform(compatInsets);
                        }
                    });
        }
    }
	
	public static void setTransitionName(View view, String transitionName) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			view.setTransitionName(transitionName);
		} else {
			// The map is created on first use, so getTransitionName must cope with it being null.
			if (transitionNames == null) {
				transitionNames = new WeakHashMap<View, String>();
			}
			transitionNames.put(view, transitionName);
		}
	}

    /**
     * Listener interface that receives unhandled {@link KeyEvent}s.
     */
    public interface UnhandledKeyListener {
        /**
         * Called when the listener receives an unhandled {@link KeyEvent}.
         *
         * @param v     The view that is reporting the unhandled event.
         * @param event The unhandled event.
         * @return {@code true} if the event is handled and the listener wants to stop event
         * propagation; {@code false} if the event was not handled.
         */
        boolean onUnhandledKeyEvent(View v, KeyEvent event);
    }
	
}// end class ViewCompat
