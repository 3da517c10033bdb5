/*
 * Shows the section titles from one string array in a list and, on a tap, starts the activity
 * whose class name sits at the same position in a second array, prefixed with this app's package
 * name.
 */
package com.britero.SaludosyBendiciones;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the app's sections and opens the one tapped.
 */
public class Dashboard extends AndromoActivity implements AdapterView.OnItemClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the content view holding R.id.sections by this point; otherwise findViewById
        // returns null and the next line throws.
        ListView sections = (ListView) findViewById(R.id.sections);
        sections.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        sections.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The titles and classes arrays must line up by position; a tapped position past the end
        // of the classes array throws, and so does a class name that no activity in the package
        // has.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + getParentClassNamesArray()[position]));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
    }
}
