/*
 * Holds one scene: its database ids, its own id and name, and an ordered list of SceneAction
 * entries. Each entry names a device id, an action id and a delay. Both classes are serializable,
 * so a scene can be stored or passed as one object.
 */
package cz.dratemex.ihc_mair.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Scene implements Serializable
{
    public static final String WAIT_ACTION = "wait";
    public static final String ELAN_ID = "elan ir";

    // ////////////////////////////////////////////////////////////////////////
    // ////////////////////////// INNER CLASSES ///////////////////////////////
    // ////////////////////////////////////////////////////////////////////////

    /**
     * Single scene action
     */
    public static class SceneAction implements Serializable
    {
        /**
         * Takes arguments in the order device id, action id, delay, which differs from the order
         * the fields are declared in.
         */
        public SceneAction(final String deviceId, final String actionId, final int delay)
        {
            this.delay = delay;
            this.deviceId = deviceId;
            this.actionId = actionId;
        }

        /** Delay */
        public int delay;

        /** Device ID */
        public String deviceId;

        /** Action ID */
        public String actionId;
    }

    // ////////////////////////////////////////////////////////////////////////
    // ////////////////////////// MEMBERS /////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////

    /** Scene database id */
    public long _id;

    /** Elan database ID */
    public long elanId;

    /** Scene ID */
    public String id;

    /** Scene name */
    public String name;

    /** Scene action list */
    public ArrayList<SceneAction> actions = new ArrayList<Scene.SceneAction>();
}
