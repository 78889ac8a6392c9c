/*
 * Builds its own page instead of an HTML body. It empties the info layout's container and adds one
 * row per question and answer pair, taken by index from two string arrays.
 */
package com.quatalor.infopages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatalor.R;

/**
 * The questions and their answers, one below the other.
 */
public class FAQFragment extends BaseInfoFragment {

    public static FAQFragment newInstance() {
        return new FAQFragment();
    }

    @Override
    protected int getTitleResId() {
        return R.string.f_faq;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_fragment_info, container, false);
        ViewGroup list = (ViewGroup) view.findViewById(R.id.f_info_container);
        // Anything the layout already puts in the container is removed, so only the generated rows
        // appear.
        list.removeAllViews();
        String[] questions = getResources().getStringArray(R.array.faq_questions);
        String[] answers = getResources().getStringArray(R.array.faq_answers);
        // Pairs are matched by index and the shorter array sets the count. For example, 5
        // questions and 4 answers show 4 rows.
        for (int i = 0; i < questions.length && i < answers.length; i++) {
            View row = inflater.inflate(R.layout.f_row_faq, list, false);
            ((TextView) row.findViewById(R.id.f_faq_question)).setText(questions[i]);
            ((TextView) row.findViewById(R.id.f_faq_answer)).setText(answers[i]);
            list.addView(row);
        }
        return view;
    }
}
