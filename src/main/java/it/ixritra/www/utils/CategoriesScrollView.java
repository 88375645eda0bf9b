/*
 * Horizontal scroll view that shows or hides left and right arrow views to signal which sides hold
 * more content. onLayout recomputes the maximum scroll offset, and onScrollChanged compares the
 * current offset against it. setRootView must be called before the first scroll event, because
 * onScrollChanged dereferences both arrows.
 */
package it.ixritra.www.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

import it.ixritra.www.R;

public class CategoriesScrollView extends HorizontalScrollView{

	private int fullWidth 	= 0;
	private View parentView = null;
	private View leftArrow 	= null;
	private View rightArrow = null;
	
	
	public CategoriesScrollView(Context context) {
		super(context);
	}

	public CategoriesScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CategoriesScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setRootView(View rootView) {
		this.parentView = rootView;
		// The arrows are looked up inside the given root view, not inside this scroll view.
		this.leftArrow = parentView.findViewById(R.id.leftarrow);
		this.rightArrow = parentView.findViewById(R.id.rightarrow);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if(l==0){  //Full left	
			leftArrow.setVisibility(View.INVISIBLE);
			rightArrow.setVisibility(View.VISIBLE);
		}else if(l==fullWidth){  // Full right
			leftArrow.setVisibility(View.VISIBLE);
			rightArrow.setVisibility(View.INVISIBLE);
		}else{
			leftArrow.setVisibility(View.VISIBLE);
			rightArrow.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The maximum scroll offset is the child's width minus the visible width; for example, 900
		// minus 300 gives 300. onScrollChanged needs an exact match with this value to hide the
		// right arrow.
		fullWidth = ((View)this.getChildAt(0)).getWidth() - this.getMeasuredWidth();
	}
}
