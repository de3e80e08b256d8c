/*
 * Hosts the settings screens one at a time in the R.id.root container, swapping them through the
 * show methods that the hosted fragments call. The picked Elan and Scene are shared state:
 * fragments read them through getElan and getScene and change them through setElan and setScene,
 * and both are saved when the activity is recreated. The elan picker is the base screen and is not
 * on the back stack. Every other show method pushes a named entry, so Up pops one screen at a time
 * and leaves the activity from the picker.
 */
package cz.dratemex.ihc_mair.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import cz.dratemex.ihc_mair.R;
import cz.dratemex.ihc_mair.common.ElanInterface;
import cz.dratemex.ihc_mair.fragments.ElanPickerFragment;
import cz.dratemex.ihc_mair.fragments.device_detail.DevicePrimaryActionsFragment;
import cz.dratemex.ihc_mair.fragments.device_detail.DeviceProductInfoFragment;
import cz.dratemex.ihc_mair.fragments.device_detail.DeviceSettingsFragment;
import cz.dratemex.ihc_mair.fragments.device_detail.NewDeviceFragment;
import cz.dratemex.ihc_mair.fragments.device_detail.NewDeviceSearchFragment;
import cz.dratemex.ihc_mair.fragments.device_detail.SecondaryActionDetail;
import cz.dratemex.ihc_mair.fragments.device_detail.SecondaryActionListFragment;
import cz.dratemex.ihc_mair.fragments.elan_detail.ElanAddFragment;
import cz.dratemex.ihc_mair.fragments.elan_detail.ElanDetailFragment;
import cz.dratemex.ihc_mair.fragments.elan_detail.ElanDeviceListFragment;
import cz.dratemex.ihc_mair.fragments.elan_detail.ElanSearchFragment;
import cz.dratemex.ihc_mair.fragments.scenes.NewSceneActionPickerFragment;
import cz.dratemex.ihc_mair.fragments.scenes.SceneDetailFragment;
import cz.dratemex.ihc_mair.fragments.scenes.SceneListFragment;
import cz.dratemex.ihc_mair.model.Device;
import cz.dratemex.ihc_mair.model.Elan;
import cz.dratemex.ihc_mair.model.Scene;

/**
 *
 * Settings activity. Hosts the fragments for configuring elans, devices,
 * their actions and scenes.
 *
 */
public class SettingsActivity extends ActionBarActivity implements ElanInterface.SceneInterface {

    /**
     * Saved under elan as a Parcelable and restored in onCreate; null on a fresh start until
     * setElan or showElanConfiguration sets it.
     */
    private Elan mPickedElan;
    /**
     * Saved under scene as a Serializable; null on a fresh start until setScene is called.
     */
    private Scene mPickedScene;


    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_settings);
        if(savedState!=null){
            mPickedElan = (Elan)savedState.getParcelable("elan");
            mPickedScene = (Scene) savedState.getSerializable("scene");
        }
        // getFragments returns null when the manager holds no fragments, which is the case on a
        // fresh start; after recreation the restored fragments stay and the picker is not added on
        // top.
        if(getSupportFragmentManager().getFragments()==null) {
            showElanPicker();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedStateInstance){
        super.onSaveInstanceState(savedStateInstance);
        savedStateInstance.putParcelable("elan",mPickedElan);
        savedStateInstance.putSerializable("scene",mPickedScene);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean val = true;
        // Handle item selection
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up pops one screen while back-stack entries remain; from the picker it navigates
                // to the parent activity declared for this one.
                if(getSupportFragmentManager().getBackStackEntryCount()!=0){
                    getSupportFragmentManager().popBackStack();
                }else{
                    NavUtils.navigateUpFromSameTask(this);
                }
                break;
            default:
                val = super.onOptionsItemSelected(item);
        }

        return val;
    }


    /**
     * Stores the Elan before the transaction so ElanDetailFragment can read it through getElan
     * once it is attached.
     */
    public void showElanConfiguration(Elan elan){
        setElan(elan);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.root,new ElanDetailFragment());
        // Back-stack names here are only labels; this class pops entries one at a time and never
        // by name.
        ft.addToBackStack("settings");
        ft.commit();
    }

    public void showAddElan(){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The same fragment serves adding and editing: true with id -1L here for a new Elan, false
        // with the picked Elan's id in showElanDetail.
        ft.replace(R.id.root,ElanAddFragment.newInstance(true, -1L));
        ft.addToBackStack("new_elan");
        ft.commit();
    }

    public void showElanPicker(){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // No back-stack entry is added, so Back from the picker leaves the activity.
        ft.replace(R.id.root,new ElanPickerFragment());
        ft.commit();
    }

    public void showScenesList(){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.root,new SceneListFragment());
        ft.addToBackStack("scenesList");
        ft.commit();
    }

    public void showSceneDetail(){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Passes no arguments, unlike the device screens, which receive their Device through
        // newInstance.
        ft.replace(R.id.root,new SceneDetailFragment());
        ft.addToBackStack("scenesDetail");
        ft.commit();
    }

    public void showNewSceneActionPicker(){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.root,new NewSceneActionPickerFragment());
        ft.addToBackStack("scenesNewSceneActionPicker");
        ft.commit();
    }

    public void showDeviceList(){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.root,new ElanDeviceListFragment());
        ft.addToBackStack("devicesList");
        ft.commit();
    }

    public void showNewDevice(Device device){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Each device screen gets the Device through its newInstance factory rather than through
        // this activity's fields.
        ft.replace(R.id.root,NewDeviceFragment.newInstance(device));
        ft.addToBackStack("newDevice");
        ft.commit();
    }

    public void showNewSearchDevice(){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.root,new NewDeviceSearchFragment());
        ft.addToBackStack("newSearchDevice");
        ft.commit();
    }

    public void showDeviceSettings(Device device){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.root,DeviceSettingsFragment.newInstance(device));
        ft.addToBackStack("deviceDetail");
        ft.commit();
    }

    public void showDeviceProductinfo(Device device){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.root,DeviceProductInfoFragment.newInstance(device));
        ft.addToBackStack("deviceProductInfo");
        ft.commit();
    }
    public void showPrimaryActionsConfiguration(Device device){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.root,DevicePrimaryActionsFragment.newInstance(device));
        ft.addToBackStack("devicePrimaryActionsConfiguration");
        ft.commit();
    }

    public void showSecondaryActionsList(Device device){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.root,SecondaryActionListFragment.newInstance(device));
        ft.addToBackStack("deviceSecondaryActionsList");
        ft.commit();
    }

    public void showSecondaryActionDetail(Device.SecondaryAction action){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Receives a single SecondaryAction rather than the device that owns it.
        ft.replace(R.id.root,SecondaryActionDetail.newInstance(action));
        ft.addToBackStack("deviceSecondaryActionConfiguration");
        ft.commit();
    }

    public void showElanDetail(){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Requires a picked Elan; with mPickedElan null, reading _id throws a
        // NullPointerException.
        ft.replace(R.id.root,ElanAddFragment.newInstance(false, mPickedElan._id));
        ft.addToBackStack("elanDetail");
        ft.commit();
    }

    public void showElanSearch(){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.root,new ElanSearchFragment());
        ft.addToBackStack("elanSearch");
        ft.commit();
    }


    @Override
    public Elan getElan() {
        return mPickedElan;
    }

    @Override
    public void setElan(Elan elan) {
        // Stores the value as given, null included, with no DeviceMeta lookup or view update,
        // unlike MainActivity.setElan.
        mPickedElan = elan;
    }

    @Override
    public Scene getScene() {
        return mPickedScene;
    }

    @Override
    public void setScene(Scene scene) {
        // Stores the value as given; onSaveInstanceState writes it to the saved state.
        mPickedScene = scene;
    }
}
