/*
 * Text span that, when tapped, passes its stored url to a listener instead of acting itself.
 */
package com.quatalor.core.customviews;

import android.text.style.ClickableSpan;
import android.view.View;

public class LinkClickableSpan extends ClickableSpan {

	public interface OnClickListener {
		public void onClick(String url);
	}
	
    private String url;
	private OnClickListener mListener;
	
	public LinkClickableSpan(String url, OnClickListener listener) {
		this.url = url;
		mListener = listener;
	}
	
	@Override
	public void onClick(View widget) {
		// A null listener makes taps do nothing.
		if (mListener != null)
			mListener.onClick(url);
	}

}
