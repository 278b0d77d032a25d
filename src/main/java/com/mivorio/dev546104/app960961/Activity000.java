/*
 * Turns the class names in activity_000_screens into a list of titles and, on a tap, loads the
 * class named at that row and starts it. The titles are filled index for index from the names, so
 * a row's position picks the matching class. The overrides mark this as the top menu: no parent
 * classes, no reachable parent, a toolbar, and the app name as its analytics title.
 */
package com.mivorio.dev546104.app960961;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens by their titles and opens the one tapped. It is the one
 * parent that the screens' Up goes back to (activity_000_classes).
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {
    /**
     * Fully qualified class names filled in setContentView. onItemClick indexes this by row
     * position, so it must keep the same order as the titles.
     */
    private String[] screenClasses;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
        screenClasses = getResources().getStringArray(R.array.activity_000_screens);
        String[] titles = new String[screenClasses.length];
        for (int i = 0; i < screenClasses.length; i++) {
            // Each screen's title is the string named after its class, e.g. Audio521332_activity_title.
            String name = screenClasses[i].substring(screenClasses[i].lastIndexOf('.') + 1);
            // getIdentifier returns 0 when no such string exists, and getString(0) then throws, so
            // every listed class needs its title string.
            titles[i] = getString(getResources().getIdentifier(name + "_activity_title", "string", getPackageName()));
        }
        ListView list = (ListView) findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // A name that matches no class is only logged, and nothing opens.
            startActivity(new Intent(this, Class.forName(screenClasses[position])));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Menu";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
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
}
