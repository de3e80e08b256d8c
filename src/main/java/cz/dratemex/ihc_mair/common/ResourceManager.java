/*
 * Turns model enums into Android resource ids: device types into label strings and icons,
 * preferred LED choices into labels, remote-control action types into labels, key names and small
 * icons, and Elan states into an icon and a message. Each method is a stateless switch whose
 * result callers hand to getString, setText or setImageResource. Because switching on a null enum
 * throws NullPointerException, a null argument to any method here throws rather than reaching a
 * default branch.
 */
package cz.dratemex.ihc_mair.common;

import cz.dratemex.ihc_mair.R;
import cz.dratemex.ihc_mair.model.Device;
import cz.dratemex.ihc_mair.model.Elan;

public class ResourceManager {

    /**
     * Returns the label string for a device type. There is no default branch, so R.string.tv_type,
     * set first, is returned for any DeviceType constant not named below. For example, heating
     * gives R.string.heating, and a constant without a case gives the tv_type text.
     */
    public static int deviceTypeToText(Device.DeviceType deviceType) {
        int resourceId = R.string.tv_type;
        switch (deviceType) {
            case light:
                resourceId = R.string.light;
                break;
            case lamp:
                resourceId = R.string.lamp;
                break;
            case dimmed_light:
                resourceId = R.string.dimmed_light;
                break;
            case rgb_light:
                resourceId = R.string.rgb_light;
                break;
            case heating:
                resourceId = R.string.heating;
                break;
            case ventilation:
                resourceId = R.string.ventilation;
                break;
            // climatization and air_conditioning have separate labels here, but deviceTypeToIcon
            // gives both the air_conditioning drawable. blinds and shutters likewise have separate
            // labels but share one icon.
            case climatization:
                resourceId = R.string.climatization;
                break;
            case blinds:
                resourceId = R.string.blinds;
                break;
            case gate:
                resourceId = R.string.gate;
                break;
            case irrigation:
                resourceId = R.string.irrigation;
                break;
            case dehumidifier:
                resourceId = R.string.dehumidifier;
                break;
            case appliance:
                resourceId = R.string.appliance;
                break;
            case thermometer:
                resourceId = R.string.thermometer;
                break;
            case detector:
                resourceId = R.string.detector;
                break;
            case tv:
                resourceId = R.string.TV;
                break;
            case dvd:
                resourceId = R.string.DVD;
                break;
            case home_cinema:
                resourceId = R.string.home_cinema;
                break;
            case blue_ray:
                resourceId = R.string.blue_ray;
                break;
            case projector:
                resourceId = R.string.projector;
                break;
            case amplifier:
                resourceId = R.string.amplifier;
                break;
            case air_conditioning:
                resourceId = R.string.air_conditioning;
                break;
            case shutters:
                resourceId = R.string.shutters;
                break;
            case camera:
                resourceId = R.string.camera;
                break;
        }
        return resourceId;
    }

    /**
     * Returns the icon drawable for a device type. Several types share one drawable: climatization
     * and air_conditioning give air_conditioning, and blinds and shutters give shutters. Heating,
     * dehumidifier and thermometer give heating, and appliance and dvd give apliance. Types not
     * listed reach the default ic_action_view_tv. Unlike deviceTypeToText, the starting value is
     * therefore returned only for the two light types.
     */
    public static int deviceTypeToIcon(Device.DeviceType deviceType) {
        int resourceId = R.drawable.light;
        switch (deviceType) {
            // An empty case keeps the starting value R.drawable.light, as dimmed_light does below.
            // Changing that starting value changes the icon of both types.
            case light:
                break;
            case lamp:
                resourceId = R.drawable.lamp;
                break;
            case dimmed_light:
                break;
            case rgb_light:
                resourceId = R.drawable.rgb_light;
                break;
            case heating:
                resourceId = R.drawable.heating;
                break;
            case ventilation:
                resourceId = R.drawable.ventilation;
                break;
            case climatization:
                resourceId = R.drawable.air_conditioning;
                break;
            case blinds:
                resourceId = R.drawable.shutters;
                break;
            case gate:
                resourceId = R.drawable.gate;
                break;
            case irrigation:
                resourceId = R.drawable.irrigation;
                break;
            // Dehumidifier reuses the heating drawable, as thermometer does below, so these three
            // types look alike wherever the icon is shown.
            case dehumidifier:
                resourceId = R.drawable.heating;
                break;
            case appliance:
                resourceId = R.drawable.apliance;
                break;
            case thermometer:
                resourceId = R.drawable.heating;
                break;
            case detector:
                resourceId = R.drawable.detector;
                break;
            case tv:
                resourceId = R.drawable.tv;
                break;
            // dvd shares the apliance drawable with appliance.
            case dvd:
                resourceId = R.drawable.apliance;
                break;
            case home_cinema:
                resourceId = R.drawable.home_cinema;
                break;
            case blue_ray:
                resourceId = R.drawable.blu_ray;
                break;
            case projector:
                resourceId = R.drawable.projector;
                break;
            case amplifier:
                resourceId = R.drawable.amplifier;
                break;
            case air_conditioning:
                resourceId = R.drawable.air_conditioning;
                break;
            case shutters:
                resourceId = R.drawable.shutters;
                break;
            case camera:
                resourceId = R.drawable.camera;
                break;

            // Reached only by DeviceType constants not named above; they get the generic
            // ic_action_view_tv icon.
            default:
                resourceId = R.drawable.ic_action_view_tv;
                break;
        }
        return resourceId;
    }

    /**
     * Maps the preferred IR LED choice to its label. one, two and three get their own strings, and
     * every other DeviceLed constant passes through the default and keeps
     * R.string.no_led_prefered. For example, DeviceLed.two gives R.string.led_two_prefered.
     */
    public static int deviceLedToText(Device.DeviceLed deviceLed) {
        int resourceId = R.string.no_led_prefered;
        switch (deviceLed) {
            case one:
                resourceId = R.string.led_one_prefered;
                break;
            case two:
                resourceId = R.string.led_two_prefered;
                break;
            case three:
                resourceId = R.string.led_three_prefered;
                break;
            default:
                break;
        }
        return resourceId;
    }

    /**
     * Returns the label for a remote-control action type. Constants not listed keep
     * R.string.action_type_unknown, since there is no default branch. Nearly every constant maps
     * to a string named action_type_ plus its own name. The exceptions are guide, which maps to
     * action_type_guid, and ff_fw and ff_rw, which map to action_ff_fw and action_ff_rw.
     */
    public static int actionTypeToText(Device.ActionType actionType) {
        int resourceId = R.string.action_type_unknown;

        switch (actionType) {
            case volume_down:
                resourceId = R.string.action_type_volume_down;
                break;
            case volume_up:
                resourceId = R.string.action_type_volume_up;
                break;
            case channel_down:
                resourceId = R.string.action_type_channel_down;
                break;
            case channel_select:
                resourceId = R.string.action_type_channel_select;
                break;
            case channel_up:
                resourceId = R.string.action_type_channel_up;
                break;
            case guide:
                resourceId = R.string.action_type_guid;
                break;
            case mute:
                resourceId = R.string.action_type_mute;
                break;
            case exit:
                resourceId = R.string.action_type_exit;
                break;
            case info:
                resourceId = R.string.action_type_info;
                break;
            case power_off:
                resourceId = R.string.action_type_power_off;
                break;
            // The constant is return_type rather than return because return is a Java keyword and
            // cannot name an enum constant.
            case return_type:
                resourceId = R.string.action_type_return_type;
                break;
            case ok:
                resourceId = R.string.action_type_ok;
                break;
            case arrow_up:
                resourceId = R.string.action_type_arrow_up;
                break;
            case arrow_down:
                resourceId = R.string.action_type_arrow_down;
                break;
            case arrow_right:
                resourceId = R.string.action_type_arrow_right;
                break;
            case arrow_left:
                resourceId = R.string.action_type_arrow_left;
                break;
            case tools:
                resourceId = R.string.action_type_tools;
                break;
            // actionTypeToName below gives a second string id for these same fourteen buttons: the
            // ten digits and A to D.
            case button_one:
                resourceId = R.string.action_type_button_one;
                break;
            case button_two:
                resourceId = R.string.action_type_button_two;
                break;
            case button_three:
                resourceId = R.string.action_type_button_three;
                break;
            case button_four:
                resourceId = R.string.action_type_button_four;
                break;
            case button_five:
                resourceId = R.string.action_type_button_five;
                break;
            case button_six:
                resourceId = R.string.action_type_button_six;
                break;
            case button_seven:
                resourceId = R.string.action_type_button_seven;
                break;
            case button_eight:
                resourceId = R.string.action_type_button_eight;
                break;
            case button_nine:
                resourceId = R.string.action_type_button_nine;
                break;
            case button_zero:
                resourceId = R.string.action_type_button_zero;
                break;
            case button_a:
                resourceId = R.string.action_type_button_a;
                break;
            case button_b:
                resourceId = R.string.action_type_button_b;
                break;
            case button_c:
                resourceId = R.string.action_type_button_c;
                break;
            case button_d:
                resourceId = R.string.action_type_button_d;
                break;
            case button_channel:
                resourceId = R.string.action_type_button_channel;
                break;
            case button_keyboard:
                resourceId = R.string.action_type_button_keyboard;
                break;
            case sub_info:
                resourceId = R.string.action_type_sub_info;
                break;
            case sub_exit:
                resourceId = R.string.action_type_sub_exit;
                break;
            case rw:
                resourceId = R.string.action_type_rw;
                break;
            case fw:
                resourceId = R.string.action_type_fw;
                break;
            case play:
                resourceId = R.string.action_type_play;
                break;
            case stop:
                resourceId = R.string.action_type_stop;
                break;
            case pause:
                resourceId = R.string.action_type_pause;
                break;
            case rec:
                resourceId = R.string.action_type_rec;
                break;
            case smart:
                resourceId = R.string.action_type_smart;
                break;
            case menu:
                resourceId = R.string.action_type_menu;
                break;
            case ff_fw:
                resourceId = R.string.action_ff_fw;
                break;
            case ff_rw:
                resourceId = R.string.action_ff_rw;
                break;
        }
        return resourceId;
    }

    /**
     * Returns a string id only for the ten digit buttons and buttons A to D, and -1 for every
     * other action type, including button_channel and button_keyboard. -1 is not a valid resource
     * id, so callers must test for it before passing the result to getString or setText, which
     * would throw Resources.NotFoundException. Example: button_seven gives R.string.numberSeven,
     * while play gives -1.
     */
    public static int actionTypeToName(Device.ActionType actionType) {
        int resourceId = -1;

        switch (actionType) {
            case button_one:
                resourceId = R.string.numberOne;
                break;
            case button_two:
                resourceId = R.string.numberTwo;
                break;
            case button_three:
                resourceId = R.string.numberThree;
                break;
            case button_four:
                resourceId = R.string.numberFour;
                break;
            case button_five:
                resourceId = R.string.numberFive;
                break;
            case button_six:
                resourceId = R.string.numberSix;
                break;
            case button_seven:
                resourceId = R.string.numberSeven;
                break;
            case button_eight:
                resourceId = R.string.numberEight;
                break;
            case button_nine:
                resourceId = R.string.numberNine;
                break;
            case button_zero:
                resourceId = R.string.numberZero;
                break;
            case button_a:
                resourceId = R.string.numberA;
                break;
            case button_b:
                resourceId = R.string.numberB;
                break;
            case button_c:
                resourceId = R.string.numberC;
                break;
            case button_d:
                resourceId = R.string.numberD;
                break;
        }
        return resourceId;
    }

    /**
     * Returns the small icon for an action type. The digit buttons one to zero all share
     * ic_small_num_button_background, so the icon alone does not tell them apart, while A to D
     * each have their own drawable. Every path of the switch assigns a value, and constants not
     * listed reach the default ic_small_action_type_unknow.
     */
    public static int actionTypeToIcon(Device.ActionType actionType) {
        int resourceId = R.drawable.ic_small_num_button_background;

        switch (actionType) {
            case volume_up:
                resourceId = R.drawable.ic_small_volume_up;
                break;
            case volume_down:
                resourceId = R.drawable.ic_small_volume_down;
                break;
            case channel_up:
                resourceId = R.drawable.ic_small_chanel_up;
                break;
            case channel_down:
                resourceId = R.drawable.ic_small_chanel_down;
                break;
            case channel_select:
                resourceId = R.drawable.ic_small_chanel_select;
                break;
            case arrow_up:
                resourceId = R.drawable.ic_small_arrow_up;
                break;
            case arrow_down:
                resourceId = R.drawable.ic_small_arrow_down;
                break;
            case arrow_left:
                resourceId = R.drawable.ic_small_arrow_left;
                break;
            case arrow_right:
                resourceId = R.drawable.ic_small_arrow_right;
                break;
            case ok:
                resourceId = R.drawable.ic_small_ok;
                break;
            case guide:
                resourceId = R.drawable.ic_small_guide;
                break;
            case smart:
                resourceId = R.drawable.ic_small_smart;
                break;
            case exit:
                resourceId = R.drawable.ic_small_exit;
                break;
            case tools:
                resourceId = R.drawable.ic_small_tools;
                break;
            case info:
                resourceId = R.drawable.ic_small_info;
                break;
            case menu:
                resourceId = R.drawable.ic_small_menu;
                break;
            case mute:
                resourceId = R.drawable.ic_small_mute;
                break;
            case fw:
                resourceId = R.drawable.ic_small_fw;
                break;
            case rw:
                resourceId = R.drawable.ic_small_rw;
                break;
            case play:
                resourceId = R.drawable.ic_small_play;
                break;
            case stop:
                resourceId = R.drawable.ic_small_stop;
                break;
            case pause:
                resourceId = R.drawable.ic_small_pause;
                break;
            case rec:
                resourceId = R.drawable.ic_small_rec;
                break;
            case button_a:
                resourceId = R.drawable.ic_small_button_a;
                break;
            case button_b:
                resourceId = R.drawable.ic_small_button_b;
                break;
            case button_c:
                resourceId = R.drawable.ic_small_button_c;
                break;
            case button_d:
                resourceId = R.drawable.ic_small_button_d;
                break;
            case button_channel:
                resourceId = R.drawable.ic_small_button_channel;
                break;
            case power_off:
                resourceId = R.drawable.ic_small_power_off;
                break;
            case button_keyboard:
                resourceId = R.drawable.ic_small_button_keyboard;
                break;
            case sub_info:
                resourceId = R.drawable.ic_small_sub_info;
                break;
            case return_type:
                resourceId = R.drawable.ic_small_return_type;
                break;
            case sub_exit:
                resourceId = R.drawable.ic_small_sub_exit;
                break;
            case ff_fw:
                resourceId = R.drawable.ic_small_ff_fw;
                break;
            case ff_rw:
                resourceId = R.drawable.ic_small_ff_rw;
                break;
            case button_one:
            case button_two:
            case button_three:
            case button_four:
            case button_five:
            case button_six:
            case button_seven:
            case button_eight:
            case button_nine:
            case button_zero:
                resourceId = R.drawable.ic_small_num_button_background;
                break;
            // Every constant named in actionTypeToText has a case above, so this branch is reached
            // only by constants that neither method lists.
            default:
                resourceId = R.drawable.ic_small_action_type_unknow;
                break;

        }

        return resourceId;
    }

    /**
     * Maps an Elan state to its icon: newest gives ic_picker_on, and every other state, updated
     * included, gives ic_elan_saved. The icon therefore does not tell an updated Elan from one
     * already saved; getElanStateText does.
     */
    public static int getElanStateIcon(Elan.ElanState elanState) {
        switch (elanState) {
            case newest:
                return R.drawable.ic_picker_on;
            default:
                return R.drawable.ic_elan_saved;
        }
    }

    /**
     * Gives three messages: updated, newest, and elan_already_saved as the default for any other
     * ElanState. Returning from each case means no break is needed and no case can fall through.
     */
    public static int getElanStateText(Elan.ElanState elanState) {
        switch (elanState) {
            case updated:
                return R.string.elan_updated_elan;
            case newest:
                return R.string.elan_new_elan;
            default:
                return R.string.elan_already_saved;
        }
    }

}
