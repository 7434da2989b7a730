// Stand-in for AdMob's banner view, which can't be had here: a blank view that shows no ad.
package com.google.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, String adUnitId) {
		super(context);
	}
}
