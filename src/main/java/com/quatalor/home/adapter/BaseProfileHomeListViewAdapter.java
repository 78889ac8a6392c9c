/*
 * Keeps a private copy of the section list and maps adapter positions onto it, shifting by one
 * while the header card is on. Section rows become clickable only while attached to the list given
 * to setItemTouchListener. An attach listener puts one shared click handler on each section row
 * and clears it on detach. The handler asks the list for the row's current adapter position and
 * passes it unchanged to the listener, which can map it back with getElement.
 */
package com.quatalor.home.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.nordedex.schema.Element;

/**
 * The dashboard list: an optional feedback card at the top, then one row per profile section.
 * Row taps and the card's buttons reach the listener with the adapter position.
 */
public abstract class BaseProfileHomeListViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ProfileHomeListItemListener {
        void onItemClicked(View view, int position);
    }

    protected static final int TYPE_HEADER = 0;
    protected static final int TYPE_ELEMENT = 1;

    protected final Context mContext;
    protected final ProfileHomeListItemListener mListener;
    /**
     * A copy of the caller's list, so later outside changes don't alter the rows. setElementData
     * does not notify the list, so a refresh is left to the caller.
     */
    private List<Element> mElements;
    private boolean mHasHeader = false;
    private RecyclerView mRecyclerView = null;

    private final RecyclerView.OnChildAttachStateChangeListener mRowClicks = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            // Header rows are left alone, so a tap on the card itself is not reported as a row.
            if (mRecyclerView.getChildViewHolder(view).getItemViewType() == TYPE_ELEMENT) {
                view.setOnClickListener(mOnRowClicked);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
            // Cleared on detach, so a recycled view that comes back as a header keeps no row
            // handler.
            view.setOnClickListener(null);
        }
    };

    private final View.OnClickListener mOnRowClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A row being removed or not yet laid out has no position, and taps on it are dropped.
            int position = mRecyclerView != null ? mRecyclerView.getChildAdapterPosition(view) : RecyclerView.NO_POSITION;
            if (position != RecyclerView.NO_POSITION && mListener != null) {
                mListener.onItemClicked(view, position);
            }
        }
    };

    protected BaseProfileHomeListViewAdapter(Context context, List<Element> elements, ProfileHomeListItemListener listener) {
        mContext = context;
        mListener = listener;
        setElementData(elements);
    }

    public void setElementData(List<Element> elements) {
        mElements = elements != null ? new ArrayList<>(elements) : new ArrayList<Element>();
    }

    /**
     * A copy of the section at an adapter position (the card shifts the rows by one), or null.
     */
    public Element getElement(int position) {
        int index = position - (mHasHeader ? 1 : 0);
        if (index < 0 || index >= mElements.size()) {
            return null;
        }
        // With the card on, position 3 reads index 2, and position 0 gives index -1 and so null.
        return mElements.get(index).clone();
    }

    protected Element getElementAt(int position) {
        // Unlike getElement, this has no range check and returns the stored object, not a copy.
        return mElements.get(position - (mHasHeader ? 1 : 0));
    }

    public void setHasHeaderView(boolean hasHeader) {
        if (mHasHeader != hasHeader) {
            mHasHeader = hasHeader;
            notifyDataSetChanged();
        }
    }

    /**
     * Makes the section rows of this list tappable. Calling it again for the same list changes nothing.
     */
    public void setItemTouchListener(RecyclerView recyclerView) {
        if (recyclerView == mRecyclerView) {
            return;
        }
        if (mRecyclerView != null) {
            mRecyclerView.removeOnChildAttachStateChangeListener(mRowClicks);
        }
        mRecyclerView = recyclerView;
        if (recyclerView != null) {
            recyclerView.addOnChildAttachStateChangeListener(mRowClicks);
            // Rows already on screen were attached before the listener was added, so they are
            // handled by hand here.
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                mRowClicks.onChildViewAttachedToWindow(recyclerView.getChildAt(i));
            }
        }
    }

    @Override
    public int getItemCount() {
        return mElements.size() + (mHasHeader ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return mHasHeader && position == 0 ? TYPE_HEADER : TYPE_ELEMENT;
    }
}
