package cz.dratemex.ihc_mair.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;

import cz.dratemex.ihc_mair.R;
import cz.dratemex.ihc_mair.common.ElanInterface;
import cz.dratemex.ihc_mair.fragments.scenes.SceneListFragment;
import cz.dratemex.ihc_mair.model.Elan;
import cz.dratemex.ihc_mair.model.Scene;

/**
 * Activity for Scenes Activity
 */
public class ScenesActivity extends ActionBarActivity implements ElanInterface.SceneInterface {

    private Elan mPickedElan;

    /**
     * Called on creation of an activity
     *
     * @param savedState
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_scenes);
        // Saved state wins over the intent extra, so the elan survives recreation.
        if (savedState != null) {
            mPickedElan = (Elan) savedState.getParcelable("elan");
        } else {
            mPickedElan = (Elan) getIntent().getParcelableExtra("elan");
        }
        // The list is added only on a fresh start. After recreation the manager already holds the
        // restored fragment, and adding another would stack a duplicate.
        if (getSupportFragmentManager().getFragments() == null) {
            showSceneList();
        }
    }

    /**
     * Called on saving an instance of an activity
     *
     * @param savedStateInstance
     */
    @Override
    public void onSaveInstanceState(Bundle savedStateInstance) {
        super.onSaveInstanceState(savedStateInstance);
        // Same key as read back in onCreate.
        savedStateInstance.putParcelable("elan", mPickedElan);
    }

    /**
     * Returns the elan passed to this activity
     */
    @Override
    public Elan getElan() {
        return mPickedElan;
    }

    /**
     * Scenes activity uses only the elan it was started with, changes are ignored
     */
    @Override
    public void setElan(Elan elan) {

    }

    /**
     * Method for showing the list of scenes
     */
    public void showSceneList() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Not added to the back stack, so back leaves the activity.
        ft.replace(R.id.root, new SceneListFragment());
        ft.commit();
    }

    /**
     * Not implemented, always returns null
     */
    @Override
    public Scene getScene() {
        return null;
    }

    /**
     * Not implemented
     */
    @Override
    public void setScene(Scene scene) {

    }
}
