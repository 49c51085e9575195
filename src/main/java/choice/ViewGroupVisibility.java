package choice;

import android.view.View;

import java.util.List;

import app.mixer.Parameter;

/**
 * Extends the CheckableBinding and provides a method to hide and show views
 * 
 *
 */
public abstract class ViewGroupVisibility extends CheckableBinding {
	private final boolean[] goneStates;
	protected abstract boolean[] getVisibilityStates();
	
	/**
	 * goneStates[i] chooses GONE over INVISIBLE for hidden view i: 0 is the bound view, and i
	 * above 0 is extraViews[i-1].
	 */
	public ViewGroupVisibility(String name, Parameter parameter, boolean ... goneStates) {
		// no view is bound at construction
		super(name, parameter, null, 0, -2, null);
		this.goneStates = goneStates;
	}
	
	/**
	 * Applies the visibility to the view(s)
	 */
	private void applyVisibility() {
		if(view==null) {
			List<View> extras = extraViews;
			if(extras != null) {
				extras.size();
			}
		}
		
		// Each state index must exist in goneStates and, past 0, in extraViews.
		boolean[] viewGroupStates = getVisibilityStates();
		
		// apply the Visibility of the view(s)
		for(int i=0; i < viewGroupStates.length; i++) {
			// the primary view first, then the extras
			View group = null;
			if(i == 0) {
				group = view;
			} else {
				group = extraViews.get(i - 1);
			}
			
			if(group != null) {
				// show the view if its state is set
				if(viewGroupStates[i]) {
					group.setVisibility(View.VISIBLE);
				} else if(goneStates[i]) {
					// if the view is gone, the layout will adapt to the change
					group.setVisibility(View.GONE);
				} else {
					// if the view is hidden, the layout will not change
					group.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	@Override
	public void refresh(Object... extra) {
		applyVisibility();
	}
	
	@Override
	public void hide() {
		applyVisibility();
		shown = false;
	}
	
	@Override
	public void show() {
		applyVisibility();
		shown = true;
	}
	
	/**
	 * A call to refresh() with no arguments resolves here rather than to the varargs overload, so
	 * it leaves visibility unchanged.
	 */
	@Override
	public void refresh() {
		;
	}
}
