/*
 * Groups one market grid cell's views with the App they display, so they are reached together.
 */
package com.mirino.appmart;

import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

public class MarketIconHolder {
	public ImageView appIcon;
	public TextView appTitle;
	public TextView installStatus;
	public TextView appPrice;
	public RatingBar appRating;
	public App app;
}
