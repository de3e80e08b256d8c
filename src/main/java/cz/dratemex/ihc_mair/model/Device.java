/*
 * Holds one IR-controlled device and builds it from a JSON text. makeDevice parses the root object
 * and reads the product info and type. It then hands the optional action and code sections to the
 * static parsers of PrimaryAction, SecondaryAction and IRCode, whose results replace the empty
 * default lists. DeviceType and ActionType turn JSON strings into enum constants, falling back to
 * tv and unknown for text they do not recognise. PrimaryAction gets its display text and icon from
 * ResourceManager by type, while SecondaryAction carries its own label. Every nested class and
 * enum is serializable, so a whole Device, lists included, can be written as one serialized
 * object.
 */
package cz.dratemex.ihc_mair.model;

import cz.dratemex.ihc_mair.common.Application;
import cz.dratemex.ihc_mair.common.ResourceManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device implements Serializable
{
    // ////////////////////////////////////////////////////////////////////////
    // ////////////////////////// INNER CLASSES ///////////////////////////////
    // ////////////////////////////////////////////////////////////////////////

    /**
     * Device LED
     */
    public static enum DeviceLed
    {
        /**
         * makeDevice never sets a LED, so a parsed device keeps the field's default none.
         */
        none, one, two, three
    }

    /**
     * IR Code class
     */
    public static class IRCode implements Serializable
    {
        /**
         * Key under which this code sat in the "IR codes" object, copied unchanged by makeIRCodes.
         */
        public String id;
        /**
         * Integer read from "frequency" and stored without any range check.
         */
        public int frequency;
        /**
         * Filled in array order from "delays"; an empty JSON array gives a zero-length array
         * rather than null.
         */
        public int[] delays;

        /**
         * Parses an object whose keys are code ids and whose values each hold "frequency" and a
         * "delays" int array, returning one IRCode per key. Example:
         * {"k":{"frequency":38000,"delays":[10,20]}} gives one code with id "k", frequency 38000
         * and delays {10,20}. An empty object yields an empty list. A value that is not an object,
         * a missing field or a non-integer delay throws JSONException, and no partial list is
         * returned.
         */
        public static ArrayList<IRCode> makeIRCodes(final String string) throws JSONException
        {
            final JSONObject jsonObject = new JSONObject(string);
            final ArrayList<IRCode> irCodes = new ArrayList<Device.IRCode>();
            
            // List order follows the iteration order of keys(), not any numeric order of the ids.
            for (final Iterator<String> iterator = jsonObject.keys(); iterator.hasNext();)
            {
                final String key = iterator.next();
                final JSONObject tmp = jsonObject.getJSONObject(key);
                final IRCode code = new IRCode();
                
                code.id = key;
                code.frequency = tmp.getInt("frequency");

                final JSONArray codes = tmp.getJSONArray("delays");
                final int codesLength = codes.length();
                // Sized up front so the loop below can fill it by index.
                code.delays = new int[codesLength];

                for (int i = 0; i < codesLength; i++)
                {
                    code.delays[i] = codes.getInt(i);
                }
                
                irCodes.add(code);
            }

            return irCodes;
        }
    }

    /**
     * Primary action
     */
    public static class PrimaryAction implements Serializable
    {
        /**
         * Integer from "ir LED", kept as a plain int and not mapped onto DeviceLed.
         */
        public int irLed;
        /**
         * Integers from "ir codes" in array order, boxed into a list sized to the array.
         */
        public ArrayList<Integer> irCodes;
        /**
         * Set from the JSON key by makePrimaryActions. makeSecondaryActions never assigns it, so
         * it stays null for secondary actions.
         */
        public ActionType type;

        /**
         * Parses an object keyed by action type text, where each value supplies "ir LED" and an
         * "ir codes" int array. A key that ActionType.getType does not recognise becomes
         * ActionType.unknown instead of failing, so two unrecognised keys yield two unknown
         * actions. A missing field or a wrong type throws JSONException; an empty object gives an
         * empty list.
         */
        public static ArrayList<PrimaryAction> makePrimaryActions(final String string) throws JSONException
        {
            final JSONObject jsonObject = new JSONObject(string);
            final ArrayList<PrimaryAction> actions = new ArrayList<Device.PrimaryAction>();

            for (final Iterator<String> iterator = jsonObject.keys(); iterator.hasNext();)
            {
                final String key = iterator.next();
                final JSONObject tmp = jsonObject.getJSONObject(key);
                final PrimaryAction newAction = new PrimaryAction();
                
                // The key itself is the action's identity here, and lookup is exact: "return" maps
                // to return_type, but "RETURN" maps to unknown.
                newAction.type = ActionType.getType(key);
                // The key contains a space and must match exactly, or getInt throws JSONException.
                newAction.irLed = tmp.getInt("ir LED");

                final JSONArray codes = tmp.getJSONArray("ir codes");
                final int codesLength = codes.length();
                newAction.irCodes = new ArrayList<Integer>(codesLength);

                for (int i = 0; i < codesLength; i++)
                {
                    newAction.irCodes.add(codes.getInt(i));
                }

                actions.add(newAction);
            }
            
            return actions;
        }

        /**
         * Converts the resource chosen by getText into a string through Application.
         * SecondaryAction overrides this to return its label, so callers can treat both kinds
         * alike.
         */
        public String getStringText()
        {
            return Application.getStringData(getText());
        }

        /**
         * Delegates to ResourceManager with the current type, so the result changes if type is
         * reassigned.
         */
        public int getText()
        {
            return ResourceManager.actionTypeToText(type);
        }

        /**
         * Icon counterpart of getText, likewise chosen only by type.
         */
        public int getImage()
        {
            return ResourceManager.actionTypeToIcon(type);
        }
    }

    /**
     * Secondary action
     */
    public static class SecondaryAction extends PrimaryAction
    {
        /**
         * Key under which the action sat in its JSON object; equals compares only this field.
         */
        public String id; 
        /**
         * Value of "label", returned by both getStringText and toString.
         */
        public String name;

        /**
         * Parses a JSON array of objects. Every key of every element becomes one action with "ir
         * LED", "label" and an "ir codes" int array. Results are flattened into one list, first by
         * array order, then by key order. Example: [{"a":{…}},{"b":{…},"c":{…}}] yields three
         * actions with ids a, b and c. An empty array gives an empty list, and a missing field
         * throws JSONException.
         */
        public static ArrayList<SecondaryAction> makeSecondaryActions(final String string) throws JSONException
        {
            final JSONArray jsonArray = new JSONArray(string);
            final ArrayList<SecondaryAction> actions = new ArrayList<Device.SecondaryAction>();
            // These locals are reused across iterations, but each pass assigns a new
            // SecondaryAction, so list entries never share an object.
            SecondaryAction newAction = null;
            JSONObject tmp = null;
            JSONObject subTmp = null;
            String key = null;
            Iterator<String> iterator = null;
            final int actionsLength = jsonArray.length();

            // Walks elements by index, so the array's order carries into the result.
            for (int i = 0; i < actionsLength; i++)
            {
                tmp = jsonArray.getJSONObject(i);
                
                // An element with several keys contributes several actions; an empty element
                // contributes none.
                for (iterator = tmp.keys(); iterator.hasNext();)
                {
                    key = iterator.next();
                    subTmp = tmp.getJSONObject(key);
                    newAction = new SecondaryAction();
                    
                    newAction.id = key;
                    newAction.irLed = subTmp.getInt("ir LED");
                    // getString throws when "label" is absent, so every parsed action has a
                    // non-null name.
                    newAction.name = subTmp.getString("label");

                    final JSONArray codes = subTmp.getJSONArray("ir codes");
                    final int codesLength = codes.length();
                    newAction.irCodes = new ArrayList<Integer>(codesLength);
                    
                    for (int c = 0; c < codesLength; c++)
                    {
                        newAction.irCodes.add(codes.getInt(c));
                    }

                    actions.add(newAction);
                }
            }

            return actions;
        }

        /**
         * Returns the label directly with no resource lookup, which matters because type stays
         * null for parsed secondary actions.
         */
        @Override
        public String getStringText()
        {
            return name;
        }

        /**
         * Makes the label the text produced wherever this object is turned into a string.
         */
        @Override
        public String toString()
        {
            return name;
        }

        /**
         * Two secondary actions are equal when their ids match, whatever their labels or codes, so
         * list lookups such as contains or indexOf find an action by id. A plain PrimaryAction or
         * any other type is never equal, and a null id on this object throws NullPointerException.
         */
        @Override
        public boolean equals(final Object object)
        {
            if (object instanceof SecondaryAction)
            {
                return id.equals(((SecondaryAction) object).id);
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Device type
     */
    public static enum DeviceType
    {
        /**
         * Each constant carries the exact text used for it in device JSON; getType matches this
         * text, not the constant name.
         */
        light("light"),
        lamp("lamp"),
        dimmed_light("dimmed light"),
        rgb_light("rgb light"),
        heating("heating"),
        ventilation("ventilation"),
        climatization("climatization"),
        blinds("blinds"),
        gate("gate"),
        irrigation("irrigation"),
        dehumidifier("dehumidifier"),
        appliance("appliance"),
        thermometer("thermometer"),
        detector("detector"),
        /**
         * tv and dvd expect upper-case text, so "dvd" in JSON does not match dvd and falls back to
         * tv.
         */
        tv("TV"),
        dvd("DVD"),
        home_cinema("home cinema"),
        blue_ray("blue ray"),
        projector("projector"),
        amplifier("amplifier"),
        air_conditioning("air conditioning"),
        shutters("shutters"),
        camera("camera");

        /**
         * Set once in the constructor and returned by toString, so toString gives the JSON text
         * rather than the constant name.
         */
        private String mValue;

        private DeviceType(final String value)
        {
            mValue = value;
        }

        /**
         * Maps JSON text to a constant by exact, case-sensitive comparison with each constant's
         * toString value; null or unmatched text gives tv. Example: "dimmed light" gives
         * dimmed_light, while "dimmed_light" and "dvd" both give tv. valueOf cannot replace this,
         * because several texts differ from the constant names. A constant added to the enum
         * without a branch here is never returned by this method.
         */
        public static DeviceType getType(final String type)
        {
            return type == null ? tv : //
                    type.equals(light.toString()) ? light : //
                            type.equals(lamp.toString()) ? lamp : //
                                    type.equals(dimmed_light.toString()) ? dimmed_light : //
                                            type.equals(rgb_light.toString()) ? rgb_light : //
                                                    type.equals(heating.toString()) ? heating : //
                                                            type.equals(ventilation.toString()) ? ventilation : //
                                                                    type.equals(climatization.toString()) ? climatization : //
                                                                            type.equals(blinds.toString()) ? blinds : //
                                                                                    type.equals(irrigation.toString()) ? irrigation : //
                                                                                            type.equals(tv.toString()) ? tv : //
                                                                                                    type.equals(dehumidifier.toString()) ? dehumidifier : //
                                                                                                            type.equals(appliance.toString()) ? appliance : //
                                                                                                                    type.equals(thermometer.toString()) ? thermometer : //
                                                                                                                            type.equals(detector.toString()) ? detector : //
                                                                                                                                    type.equals(home_cinema.toString()) ? home_cinema : //
                                                                                                                                            type.equals(blue_ray.toString()) ? blue_ray : //
                                                                                                                                                    type.equals(projector.toString()) ? projector : //
                                                                                                                                                            type.equals(air_conditioning.toString()) ? air_conditioning : //
                                                                                                                                                                    type.equals(shutters.toString()) ? shutters : //
                                                                                                                                                                            type.equals(camera.toString()) ? camera : //
                                                                                                                                                                                    type.equals(dvd.toString()) ? dvd : //
                                                                                                                                                                                            type.equals(tv.toString()) ? tv : //
                                                                                                                                                                                                    type.equals(amplifier.toString()) ? amplifier : //
                                                                                                                                                                                                            type.equals(gate.toString()) ? gate : tv;
        }
        
        @Override
        public String toString()
        {
            return mValue;
        }
    }

    /**
     * Action types
     */
    public static enum ActionType
    {
        // Buttons
        volume_up("volume_up"), volume_down("volume_down"), channel_up("channel_up"), channel_down("channel_down"),

        channel_select("channel_select"), guide("guide"), mute("mute"), exit("exit"),

        info("info"), power_off("power_off"), tools("tools"),

        /**
         * The constant name avoids the keyword return; its JSON text is "return".
         */
        return_type("return"),

        // Arrows
        arrow_up("arrow_up"), arrow_down("arrow_down"), arrow_left("arrow_left"), arrow_right("arrow_right"),

        ok("ok"),

        // Numbers
        button_one("button_one"), button_two("button_two"), button_three("button_three"), button_four("button_four"),
        button_five("button_five"), //
        button_six("button_six"), button_seven("button_seven"), button_eight("button_eight"), button_nine("button_nine"), button_zero("button_zero"),

        button_a("button_a"), button_b("button_b"), button_c("button_c"), button_d("button_d"), button_channel("button_channel"),

        button_keyboard("button_keyboard"),

        sub_info("sub_info"), sub_exit("sub_exit"),

        // no action
        unknown(""),

        smart("smart"), menu("menu"), fw("fw"),
        rw("rw"), pause("pause"), rec("rec"), play("play"), stop("stop"),
        ff_fw("ff_fw"), ff_rw("ff_rw");

        /**
         * JSON key text for the constant, returned by toString; for unknown it is empty.
         */
        private String mValue;
        
        private ActionType(final String value)
        {
            mValue = value;
        }

        /**
         * Resolves a primary-action key by exact, case-sensitive comparison against every constant
         * except unknown; null, the empty string and unmatched text give unknown. Example: "ff_fw"
         * gives ff_fw, but "FF_FW" gives unknown. The order of the tests does not change the
         * result, because all the texts are distinct. A new constant needs its own branch here, or
         * parsed actions will never carry it.
         */
        public static ActionType getType(final String type)
        {
            return type == null ? unknown : //
                    type.equals(volume_down.toString()) ? volume_down : //
                            type.equals(volume_up.toString()) ? volume_up : //
                                    type.equals(channel_down.toString()) ? channel_down : //
                                            type.equals(channel_select.toString()) ? channel_select : //
                                                    type.equals(channel_up.toString()) ? channel_up : //
                                                            type.equals(guide.toString()) ? guide : //
                                                                    type.equals(mute.toString()) ? mute : //
                                                                            type.equals(exit.toString()) ? exit : //
                                                                                    type.equals(info.toString()) ? info : //
                                                                                            type.equals(sub_exit.toString()) ? sub_exit : //
                                                                                                    type.equals(sub_info.toString()) ? sub_info : //
                                                                                                            type.equals(power_off.toString()) ? power_off : //
                                                                                                                    type.equals(tools.toString()) ? tools : //
                                                                                                                            type.equals(return_type.toString()) ? return_type : //
                                                                                                                                    type.equals(arrow_up.toString()) ? arrow_up : //
                                                                                                                                            type.equals(arrow_down.toString()) ? arrow_down : //
                                                                                                                                                    type.equals(arrow_left.toString()) ? arrow_left : //
                                                                                                                                                            type.equals(arrow_right.toString()) ? arrow_right : //
                                                                                                                                                                    type.equals(ok.toString()) ? ok : //
                                                                                                                                                                            type.equals(button_a.toString()) ? button_a : //
                                                                                                                                                                                    type.equals(button_b.toString()) ? button_b : //
                                                                                                                                                                                            type.equals(button_c.toString()) ? button_c : //
                                                                                                                                                                                                    type.equals(button_d.toString()) ? button_d : //
                                                                                                                                                                                                            type.equals(button_channel.toString()) ? button_channel : //
                                                                                                                                                                                                                    type.equals(button_one.toString()) ? button_one : //
                                                                                                                                                                                                                            type.equals(button_two.toString()) ? button_two : //
                                                                                                                                                                                                                                    type.equals(button_three.toString()) ? button_three : //
                                                                                                                                                                                                                                            type.equals(button_four.toString()) ? button_four : //
                                                                                                                                                                                                                                                    type.equals(button_five.toString()) ? button_five : //
                                                                                                                                                                                                                                                            type.equals(button_six.toString()) ? button_six : //
                                                                                                                                                                                                                                                                    type.equals(button_seven.toString()) ? button_seven : //
                                                                                                                                                                                                                                                                            type.equals(button_eight.toString()) ? button_eight : //
                                                                                                                                                                                                                                                                                    type.equals(button_nine.toString()) ? button_nine : //
                                                                                                                                                                                                                                                                                            type.equals(button_zero.toString()) ? button_zero : //
                                                                                                                                                                                                                                                                                                    type.equals(button_keyboard.toString()) ? button_keyboard : //
                                                                                                                                                                                                                                                                                                            type.equals(smart.toString()) ? smart : //
                                                                                                                                                                                                                                                                                                                    type.equals(menu.toString()) ? menu : //
                                                                                                                                                                                                                                                                                                                            type.equals(fw.toString()) ? fw : //
                                                                                                                                                                                                                                                                                                                                    type.equals(rw.toString()) ? rw : //
                                                                                                                                                                                                                                                                                                                                            type.equals(pause.toString()) ? pause : //
                                                                                                                                                                                                                                                                                                                                                    type.equals(rec.toString()) ? rec : //
                                                                                                                                                                                                                                                                                                                                                            type.equals(play.toString()) ? play : //
                                                                                                                                                                                                                                                                                                                                                                    type.equals(stop.toString()) ? stop : //
                                                                                                                                                                                                                                                                                                                                                                            type.equals(ff_fw.toString()) ? ff_fw
                                                                                                                                                                                                                                                                                                                                                                                    : //
                                                                                                                                                                                                                                                                                                                                                                                    type.equals(ff_rw.toString()) ? ff_rw : unknown;
        }
        
        @Override
        public String toString()
        {
            return mValue;
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // ////////////////////////// MEMBERS /////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////

    /** DB id */
    public long _id;

    /** Elan DB ID */
    public long elanId;

    /** Server id */
    public String serverId;

    /** Custom device name */
    public String name;

    /** IR device product */
    public String irProduct;

    /** IR device vendor */
    public String irVendor;

    /** IR device description */
    public String irDescription;

    /** Device LED */
    public DeviceLed deviceLed = DeviceLed.none;

    /*
     * Device type
     */
    public DeviceType deviceType = DeviceType.tv;

    /** Primary action list */
    public ArrayList<PrimaryAction> primaryActions = new ArrayList<PrimaryAction>();

    /** Secondary action list */
    public ArrayList<SecondaryAction> secondaryActions = new ArrayList<SecondaryAction>();

    /** IR code list */
    public ArrayList<IRCode> irCodes = new ArrayList<IRCode>();

    // ////////////////////////////////////////////////////////////////////////
    // ///////////////////////// CONSTRUCTOR //////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////

    /**
     * Creates devices from Elan JSON
     * 
     * @param string
     *            JSON string
     * @return Device object
     * @throws JSONException
     */
    public static Device makeDevice(final String string) throws JSONException
    {
        // Throws JSONException if the text is not a JSON object, in which case no Device is
        // returned.
        final JSONObject result = new JSONObject(string);
        final Device device = new Device();

        // Optional: without "id", serverId stays null. _id and elanId are never set here and keep
        // 0.
        if (result.has("id"))
        {
            device.serverId = result.getString("id");
        }

        // "IR product info" is mandatory. Its absence, or a missing product, vendor, description
        // or type inside it, throws JSONException.
        final JSONObject tmp = result.getJSONObject("IR product info");
        
        device.irProduct = tmp.getString("product");
        device.irVendor = tmp.getString("vendor");
        device.irDescription = tmp.getString("description");
        // An unrecognised or differently cased type does not fail; it becomes tv, the same value
        // as the field's default.
        device.deviceType = DeviceType.getType(tmp.getString("type"));

        // The action lists and IR codes sit in the root object beside "IR product info". When a
        // key is absent, the matching list keeps its empty default, so these lists are not left
        // null.
        if (result.has("actions info"))
        {
            // The section is read as a string and parsed again by the nested parser; a
            // JSONException there aborts the whole device.
            device.primaryActions = PrimaryAction.makePrimaryActions(result.getString("actions info"));
        }

        if (result.has("secondary actions"))
        {
            device.secondaryActions = SecondaryAction.makeSecondaryActions(result.getString("secondary actions"));
        }

        if (result.has("IR codes"))
        {
            device.irCodes = IRCode.makeIRCodes(result.getString("IR codes"));
        }

        return device;
    }
}
