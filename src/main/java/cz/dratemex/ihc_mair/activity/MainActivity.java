/*
 * Hosts the control screen: a navigation drawer, a ViewPager of five control fragments built by
 * FragAdapter, and a TabContainer of five tabs kept in step with the pager in both directions. The
 * activity also holds the picked Elan. setElan looks up the Elan's selected device through
 * DeviceMeta, and updateActionView shows that device's name and icon in a custom action bar view.
 * Tapping that view opens MainDevicePicker, and each fragment implementing OnDeviceSelected is
 * told about the device. The options menu opens ScenesActivity with the picked Elan, and Back asks
 * for confirmation before finishing.
 */
package cz.dratemex.ihc_mair.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dratemex.ihc_mair.R;
import cz.dratemex.ihc_mair.common.ElanInterface;
import cz.dratemex.ihc_mair.common.ResourceManager;
import cz.dratemex.ihc_mair.common.Utils;
import cz.dratemex.ihc_mair.fragments.NavigationDrawerFragment;
import cz.dratemex.ihc_mair.fragments.SecondaryActionFragment;
import cz.dratemex.ihc_mair.fragments.control.ChanellVolumeControlFragment;
import cz.dratemex.ihc_mair.fragments.control.ControlFragment;
import cz.dratemex.ihc_mair.fragments.control.KeyboardControlFragrament;
import cz.dratemex.ihc_mair.fragments.control.NavigationControlFragment;
import cz.dratemex.ihc_mair.fragments.control.PlayerControlFragment;
import cz.dratemex.ihc_mair.fragments.dialogs.MainDevicePicker;
import cz.dratemex.ihc_mair.model.Device;
import cz.dratemex.ihc_mair.model.Elan;
import cz.dratemex.ihc_mair.provider.DeviceMeta;
import cz.dratemex.ihc_mair.view.TabContainer;

/**
 *
 * This is the main activity of the application. It shows five pages for
 * controlling the main device and a drawer with navigation options.
 *
 */
public class MainActivity extends ActionBarActivity implements TabContainer.OnTabSelectionChanged, ElanInterface, ViewPager.OnPageChangeListener {
    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * The tabs and pager used to change primary control fragments
     */
    private TabContainer mTabContainer;
    /**
     * Pager whose page index equals the tab index: position 0 is the channel/volume page and
     * position 4 the secondary actions page, as built in FragAdapter.getItem.
     */
    private ViewPager mPager;

    /**
     * Null until setElan first receives a non-null Elan.
     */
    private Elan mPickedElan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
        mTabContainer = (TabContainer) findViewById(android.R.id.tabs);
        mTabContainer.setTabSelectionListener(this);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setOnPageChangeListener(this);
        mPager.setAdapter(new FragAdapter(getSupportFragmentManager(), this));

        // Tabs are added in the same order as the getItem cases 0 to 4, because
        // onTabSelectionChanged passes the tab index straight to setCurrentItem; reordering one
        // without the other would open the wrong page.
        mTabContainer.addView(Utils.makeTabview(R.string.tab_ch_volume,R.drawable.tab_ch_vol, 0.2f, this));
        mTabContainer.addView(Utils.makeTabview(R.string.tab_navigation,R.drawable.tab_navigation, 0.2f, this));
        mTabContainer.addView(Utils.makeTabview(R.string.tab_keyboard,R.drawable.tab_keyboard, 0.2f, this));
        mTabContainer.addView(Utils.makeTabview(R.string.tab_player,R.drawable.tab_player, 0.2f, this));
        mTabContainer.addView(Utils.makeTabview(R.string.main_tab_action,R.drawable.tab_actions, 0.2f, this));
        // Highlights the tab for the page the pager currently shows, so tab and page agree before
        // any swipe or click.
        mTabContainer.setCurrentTab(mPager.getCurrentItem());

        //show the logo as the action bar app icon
        getSupportActionBar().setIcon(R.drawable.logo);
    }

@Override
public void onResume(){
    super.onResume();
    // Re-applies the picked Elan on every resume, so the selected device is read from DeviceMeta
    // again each time; on the first resume mPickedElan is null and only the hide branch of setElan
    // runs.
    setElan(mPickedElan);
}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onBackPressed(){
        // Replaces the default Back behaviour: the activity finishes only when the positive button
        // is pressed, and the negative button has no listener, so it just dismisses the dialog.
        new AlertDialog.Builder(this).
        setMessage(R.string.confirm_exit_dialog_title).
        setNegativeButton(android.R.string.no, null).
        setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean val = true;
        // Handle item selection
        switch (item.getItemId()) {
            // The Elan travels under the key elan, the same key ScenesActivity reads with
            // getParcelableExtra; without a picked Elan a toast is shown and nothing starts.
            case R.id.menu_scenes:
                if(mPickedElan!=null) {
                    startActivity(new Intent(this, ScenesActivity.class).putExtra("elan", mPickedElan));
                }else{
                    Toast.makeText(this, R.string.no_elan_set, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                val = super.onOptionsItemSelected(item);
        }

        return val;
    }

    @Override
    public Elan getElan() {
        return mPickedElan;
    }

    @Override
    public void setElan(Elan elan) {
        // Null only hides an action view that is already installed and leaves mPickedElan alone,
        // so onResume keeps re-applying the last non-null Elan.
        if(elan==null){
            View actionView = findViewById(R.id.action_view);
            if (actionView != null)
                actionView.setVisibility(View.INVISIBLE);
        }
        else {
            mPickedElan = elan;
            // The device from DeviceMeta overwrites whatever selectedDevice the passed Elan
            // carried; it may be null, and updateActionView then hides the view.
            mPickedElan.selectedDevice = DeviceMeta.getSelectedForElan(mPickedElan);
            updateActionView();
        }
    }

    /**
     * Requires mPickedElan to be non-null. The custom view is inflated and installed in the action
     * bar only while findViewById cannot find it; later calls reuse it and make it visible, and it
     * is hidden again if the Elan has no selected device.
     */
    private void updateActionView(){
        View actionView = findViewById(R.id.action_view);
        if (actionView == null) {
            //action view is not in the action bar yet, inflate it
            actionView = LayoutInflater.from(this)
                    .inflate(R.layout.action_view, null);
            // Tapping the device area opens MainDevicePicker as a dialog fragment tagged
            // mainDevicePickerDialog.
            actionView.findViewById(R.id.action_content)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            (new MainDevicePicker()).show(getSupportFragmentManager(), "mainDevicePickerDialog");
                        }
                    });

            ActionBar bar = getSupportActionBar();
            bar.setCustomView(actionView, new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            bar.setDisplayShowCustomEnabled(true);
        } else {
            actionView.setVisibility(View.VISIBLE);
        }

        if(mPickedElan.selectedDevice==null){
            actionView.setVisibility(View.INVISIBLE);
        }else{
            TextView textView = (TextView) findViewById(R.id.action_view_text);
            textView.setText(mPickedElan.selectedDevice.name);
            ImageView iconView = (ImageView) findViewById(R.id.iconView2);
            iconView.setImageResource(ResourceManager.deviceTypeToIcon(mPickedElan.selectedDevice.deviceType));
            iconView.setImageDrawable(getResources().getDrawable(ResourceManager.deviceTypeToIcon(mPickedElan.selectedDevice.deviceType)));
            //notify fragments
            for(Fragment fragment : getSupportFragmentManager().getFragments()){
                if(fragment instanceof OnDeviceSelected){
                    ((OnDeviceSelected) fragment).onDeviceSelected(mPickedElan.selectedDevice);
                }
            }
        }

    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int i) {
        mTabContainer.setCurrentTab(i);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onTabSelectionChanged(int tabIndex, boolean clicked) {
        // Only clicks move the pager; changes reported with clicked false are ignored here, and
        // page-driven tab changes come through onPageSelected instead.
        if(clicked)
            mPager.setCurrentItem(tabIndex);
    }

    /**
     * Builds the five control pages on demand. As a FragmentStatePagerAdapter it may destroy
     * off-screen page fragments and keep only their saved state, so getItem runs again when such a
     * page comes back.
     */
    private class FragAdapter extends FragmentStatePagerAdapter {
        private Context mContext;

        public FragAdapter(FragmentManager fm, Context context) {
            super(fm);
            mContext = context;
        }

        @Override
        public Fragment getItem(int index) {
            String clazzName;
            switch (index){

                case 0:
                    clazzName = ChanellVolumeControlFragment.class.getName();
                    break;
                case 1:
                    clazzName = NavigationControlFragment.class.getName();
                    break;
                case 2:
                    clazzName = KeyboardControlFragrament.class.getName();
                    break;
                case 3:
                    clazzName = PlayerControlFragment.class.getName();
                    break;
                case 4:
                    clazzName = SecondaryActionFragment.class.getName();
                    break;
                default: return null;
            }
            Bundle args = new Bundle();
            // Every page gets the same argument: ControllerMode.control under the key mode.
            args.putSerializable("mode", ControlFragment.ControllerMode.control);
            return Fragment.instantiate(mContext,clazzName,args);
        }

        @Override
        public int getCount() {
            // Must equal the number of tabs added in onCreate and the number of cases in getItem;
            // any other index makes getItem return null.
            return 5;
        }
    }

    /**
     * Implemented by fragments that react when updateActionView shows a selected device; the
     * device passed from there is never null.
     */
    public interface OnDeviceSelected{
        public void onDeviceSelected(Device d);
    }
}
