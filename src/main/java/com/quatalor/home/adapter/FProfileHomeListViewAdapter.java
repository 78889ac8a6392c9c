/*
 * Builds the two row kinds the base adapter reports. Section rows show the section's display name
 * and a summary computed from the stored profile, or a fixed empty text when there is none. The
 * header card holds three stages, of which one is visible at a time. Yes and no switch stages
 * inside the card; every other card button is passed to the listener with the card's adapter
 * position, and the view id tells which button it was.
 */
package com.quatalor.home.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatalor.core.R;
import com.quatalor.profile.adapter.FactoryViewCreator;

import java.util.List;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;
import net.nordedex.schema.Element;
import net.nordedex.schema.ProfileManager;

/**
 * Section rows show the section's name and what it holds. The feedback card first asks whether
 * the user likes the app, then offers rating and sharing, or sending feedback.
 */
public class FProfileHomeListViewAdapter extends BaseProfileHomeListViewAdapter {

    /**
     * Buttons whose taps go to the listener. Each must exist in the header layout, since their
     * click setup does not check for null.
     */
    private static final int[] CARD_BUTTONS = {R.id.btnOne, R.id.btnTwo, R.id.btn_feedback_skip,
            R.id.btn_feedback_rateus, R.id.btn_feedback_share};

    public FProfileHomeListViewAdapter(Context context, List<Element> dataList,
                                       BaseProfileHomeListViewAdapter.ProfileHomeListItemListener listener) {
        super(context, dataList, listener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            return new HeaderHolder(inflater.inflate(R.layout.f_row_feedback_header, parent, false));
        }
        return new ElementHolder(inflater.inflate(R.layout.f_row_profile_home, parent, false));
    }

    /**
     * Binding the card always resets it to the asking stage, so a rebind undoes any earlier yes or
     * no choice.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ElementHolder) {
            ProfileStore profileStore = ProfileStore_.getInstance_(mContext);
            Element element = getElementAt(position);
            ElementHolder row = (ElementHolder) holder;
            row.title.setText(element.getDisplayName());
            String summary = FactoryViewCreator.summarize(mContext, profileStore, new ProfileManager(profileStore), element);
            row.summary.setText(summary != null ? summary : mContext.getString(R.string.f_home_row_empty));
        } else if (holder instanceof HeaderHolder) {
            ((HeaderHolder) holder).showStage(R.id.f_feedback_stage_ask);
        }
    }

    static class ElementHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView summary;

        ElementHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.f_home_row_title);
            summary = (TextView) view.findViewById(R.id.f_home_row_summary);
        }
    }

    class HeaderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        HeaderHolder(View view) {
            super(view);
            // The yes and no answers stay inside the card and are handled by onClick itself.
            view.findViewById(R.id.f_feedback_yes).setOnClickListener(this);
            view.findViewById(R.id.f_feedback_no).setOnClickListener(this);
            for (int id : CARD_BUTTONS) {
                view.findViewById(id).setOnClickListener(this);
            }
        }

        void showStage(int stageId) {
            // Each stage is visible only when its id matches, so passing any other id hides all
            // three.
            itemView.findViewById(R.id.f_feedback_stage_ask).setVisibility(stageId == R.id.f_feedback_stage_ask ? View.VISIBLE : View.GONE);
            itemView.findViewById(R.id.f_feedback_stage_happy).setVisibility(stageId == R.id.f_feedback_stage_happy ? View.VISIBLE : View.GONE);
            itemView.findViewById(R.id.f_feedback_stage_unhappy).setVisibility(stageId == R.id.f_feedback_stage_unhappy ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.f_feedback_yes) {
                showStage(R.id.f_feedback_stage_happy);
            } else if (view.getId() == R.id.f_feedback_no) {
                showStage(R.id.f_feedback_stage_unhappy);
            } else if (mListener != null) {
                // The holder's position is passed, not the button's, so the listener sees the
                // card's position (0 when shown). It may be NO_POSITION while the card is being
                // removed; unlike row taps, that value is still passed on.
                mListener.onItemClicked(view, getAdapterPosition());
            }
        }
    }
}
