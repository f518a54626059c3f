/*
 * Feeds a sectioned list with the user's profile data: each category from UserProfileExtractor
 * becomes a header and each of its key/value pairs a row. The constructor loads the data and
 * reloadData replaces it and notifies the list to redraw. Keys and category names are split into
 * lowercase words, and empty-looking values show as blank.
 */
package com.zalrafen.phone.ride.headerListView;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.utils.UserProfileExtractor;

import java.util.ArrayList;

public class UserProfileSectionAdapter extends SectionAdapter {


    public final Activity mCtx;
    public ArrayList<UserProfileExtractor.Cat> _userData = new ArrayList<>();


    public UserProfileSectionAdapter(Activity context)
    {
        super();
        mCtx = context;
        reloadData();
    }

    /**
     * Null, "null" and "0" (any case) all become an empty string; values are otherwise returned
     * unchanged, while keys are split into words. Example: the key "firstName2" gets a space
     * between "t" and "N" (non-capital before capital) and between "e" and "2" (letter before
     * non-letter), giving "first name 2".
     */
    private String formatText(String s, boolean key)
    {
        if(s == null || s.equalsIgnoreCase("null") || s.equalsIgnoreCase("0"))
            return "";
        if(!key)
            return s;

        String regex = String.format("%s|%s|%s",
                "(?<=[A-Z])(?=[A-Z][a-z])",   //UC    Cc
                "(?<=[^A-Z])(?=[A-Z])",       //Cc    C
                "(?<=[A-Za-z])(?=[^A-Za-z])"   //letter followed by non-letter
        );

        s = s.replaceAll(regex, " ");  //insert space between camel hump words

        return s.toLowerCase();
    }
    @Override
    public Object getRowItem(int section, int row) {
        return null;
    }

    @Override
    public View getRowView(int section, int row, View convertView, ViewGroup parent) {
        if(convertView==null){
            convertView=mCtx.getLayoutInflater().inflate(mCtx.getResources().getLayout(android.R.layout.simple_list_item_1), null);
        }
        // Looks up the pair by section, then by row within that category's values.
        UserProfileExtractor.Kvp item = _userData.get(section).values.get(row);
        ((TextView)convertView).setText(formatText(item.key,true)+": "+formatText(item.value,false));
        return convertView;
    }

    public void reloadData() {
        // Replaces the whole list rather than merging, then tells the list to redraw.
        _userData = UserProfileExtractor.extractUserData(mCtx);
        notifyDataSetChanged();
    }

    @Override
    public boolean hasSectionHeaderView(int section) {return true;}  //all sections have headers

    @Override
    public int numberOfRows(int section) {
        try{
            return _userData.get(section).values.size();
        }
        catch(Exception e){
            return 0;
        }
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        if(convertView==null){
            convertView=mCtx.getLayoutInflater().inflate(mCtx.getResources().getLayout(android.R.layout.simple_list_item_1), null);
        }
        UserProfileExtractor.Cat item = _userData.get(section);
        ((TextView)convertView).setText(formatText(item.name,true));
        convertView.setBackgroundResource(R.drawable.bg_ride_overlay);
        ((TextView)convertView).setTextColor(convertView.getResources().getColor(R.color.phoneGreen));
        return convertView;
    }

    @Override
    public int numberOfSections() {
        return _userData.size();
    }
}
