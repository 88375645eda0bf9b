/*
 * Adapter that turns AbstractContent items into list rows. On the homepage listing, the first row
 * uses a larger "primopiano" layout with full-size image dimensions; every other row uses the
 * normal listing layout with a truncated title. Images are requested asynchronously through the
 * ImageManager singleton. Recycled views keep their ViewHolder, so the layout inflation and view
 * lookups happen once per view.
 */
package it.ixritra.www.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ixritra.www.R;
import it.ixritra.www.models.AbstractContent;
import it.ixritra.www.models.ImageManager;

import java.util.ArrayList;

public class ContentAdapter extends ArrayAdapter<AbstractContent> {

	private ArrayList<AbstractContent> items;
	/**
	 * Maximum title length for listing rows, read from a resource.
	 */
	private int taglia;
	private String listingId;
	
	public ContentAdapter(Context context, int textViewResourceId, ArrayList<AbstractContent> objects, String listingId) {
	        super(context, textViewResourceId, objects);
	        this.items = objects;
	        this.listingId = listingId;
	        this.taglia = context.getResources().getInteger(R.integer.maxCharListing);
	}
	
	/**
	 * Appends to the same list given to the constructor, which getView reads by position. Nothing
	 * happens if either list is null.
	 */
	public void addAll(ArrayList<AbstractContent> others){
		if(this.items != null && others != null){
			this.items.addAll(others);
		}
	}
	
	static class ViewHolder {
		int imgSize;
		ImageView immagine;
	    TextView titleText;
	}
	
	private static final int VIEW_PRIMOPIANO = 0;
    private static final int VIEW_LISTING = 1;

    @Override
    public int getViewTypeCount() {
        return 2;  
    }

    @Override
    public int getItemViewType(int position) {
    	// Only position 0 with listingId "homepage" gets the featured type. Because
    	// getViewTypeCount returns 2, the list never hands a featured view back for recycling as a
    	// listing row, or the other way round.
    	return  position == 0 && "homepage".equals(listingId) ?  VIEW_PRIMOPIANO: VIEW_LISTING;
    }
    
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        AbstractContent item = items.get(position);
        int type = getItemViewType(position);
        // A new view fixes its image size here (featured or listing), and the size stays with it
        // through recycling.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new ViewHolder();
            int tipoImmagine = ImageManager.SIZE_LISTING;
            switch (type) {
            case VIEW_PRIMOPIANO:
                v = vi.inflate(R.layout.content_listing_primopiano, parent, false);
                tipoImmagine = ImageManager.SIZE_PPIANO;
                break;
            default:
                v = vi.inflate(R.layout.content_listing, parent, false);
            }
            holder.titleText = ((TextView) v.findViewById(R.id.titolo));
            holder.immagine	 = ((ImageView) v.findViewById(R.id.img));
            holder.imgSize = tipoImmagine;
            v.setTag(holder);           
        } else {
             holder = (ViewHolder) v.getTag();
        }
        
        if(item != null) {
            ImageManager imageManager = ImageManager.getInstance(getContext());
   
            // Featured rows show the whole title; listing rows show getTitle cut to taglia
            // characters.
            holder.titleText.setText(holder.imgSize == ImageManager.SIZE_PPIANO ? item.titolo : item.getTitle(this.taglia));
    		String imgRemoteUrl = item.getImgSrc(getContext(), holder.imgSize);
    		// The view is tagged with the URL it should show, so the image loader can link the
    		// request to this row.
    		holder.immagine.setTag(imgRemoteUrl);
    		if ( holder.imgSize == ImageManager.SIZE_PPIANO){
    			// Featured images get an explicit pixel size from ImageManager instead of the XML
    			// layout size.
    			int width = ImageManager.getPPWidth(getContext());
    			int height = ImageManager.getPPHeight(getContext());
    			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
    			holder.immagine.setLayoutParams(lp);
    		}
    		try{
    			imageManager.fetchDrawableOnThread(imgRemoteUrl, holder.immagine, holder.imgSize);
    		}catch (Exception e) {
    			e.printStackTrace();
			} 	
        }

        return v;
    }
}
