/*
 * Feeds a wheel view with one row per sequence and returns a sequence's histories for a selected
 * row. Rows count down: row i is labelled and resolved as key size minus i, which assumes the keys
 * run from 1 to size.
 */
package org.hr.verc.photohistory;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hr.damageid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hr.verc.photohistory.wheelview.AbstractWheelAdapter;

public class SequenceWheelAdapter extends AbstractWheelAdapter {

    private HashMap<Integer, List<PhotoHistory>> sequences;

    SequenceWheelAdapter() {
        sequences = new HashMap<>();
    }

    @Override
    public int getItemsCount() {
        return sequences.size();
    }

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        View view = cachedView;
        if (view == null) {
            LayoutInflater factory = LayoutInflater.from(parent.getContext());
            view = factory.inflate(R.layout.item_sequence, parent, false);
        }

        TextView sequenceTextView = view.findViewById(R.id.sequenceTextView);
        // Zero-padded to four digits; with 3 sequences, row 0 shows 0003 and row 2 shows 0001.
        sequenceTextView.setText(String.format("%04d", sequences.size() - index));

        return view;
    }

    public void setData(Map<Integer, List<PhotoHistory>> data) {
        // Copies the entries into this adapter's own map, while the lists themselves stay shared,
        // and then notifies the wheel.
        sequences.clear();
        sequences.putAll(data);
        notifyDataChangedEvent();
    }

    public List<PhotoHistory> getPhotoHistoriesFromPosition(int position) {
        position = sequences.size() - position;
        List<PhotoHistory> result = sequences.get(position);
        // A key missing from the map, for example when the keys skip numbers, yields an empty
        // list.
        if (result == null) {
            return new ArrayList<>();
        }
        // Sorts the stored list in place by ascending photoId, so the list kept in the map stays
        // sorted afterward.
        Collections.sort(result, new Comparator<PhotoHistory>() {
            @Override
            public int compare(PhotoHistory photoHistory, PhotoHistory otherPhotoHistory) {
                return photoHistory.photoId - otherPhotoHistory.photoId;
            }
        });
        return result;
    }
}
