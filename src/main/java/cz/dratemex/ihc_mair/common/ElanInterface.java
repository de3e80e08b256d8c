/*
 * Contract for objects that hold an Elan, with a nested contract that also holds a Scene.
 */
package cz.dratemex.ihc_mair.common;

import cz.dratemex.ihc_mair.model.Elan;
import cz.dratemex.ihc_mair.model.Scene;

public interface ElanInterface
{

    Elan getElan();

    void setElan(Elan elan);

    interface SceneInterface extends ElanInterface
    {
        Scene getScene();

        void setScene(Scene scene);
    }
}
