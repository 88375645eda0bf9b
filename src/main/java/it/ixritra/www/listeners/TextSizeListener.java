/*
 * Menu item handler that, on click, writes its fixed size value into the shared static
 * PostView.textSizeDelta, then calls PostView.initTextSize on the stored root view.
 */
package it.ixritra.www.listeners;

import android.view.MenuItem;
import android.view.View;

import it.ixritra.www.utils.PostView;

public class TextSizeListener implements MenuItem.OnMenuItemClickListener {
	
	private int textSize;
	private View rootView;
	
	public TextSizeListener (View rootView, int textSize) {
		this.textSize = textSize;
		this.rootView = rootView;
	}


	@Override
	public boolean onMenuItemClick(MenuItem item) {
		PostView.textSizeDelta = this.textSize;
		PostView.initTextSize(rootView);
		
		// Returning true marks the menu click as handled.
		return true;
	}
	
}
