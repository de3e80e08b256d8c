/*
 * Describes one discovered controller: its address, port, MAC, firmware and hardware versions,
 * plus an optional selected Device, URL set and device type names. One constructor builds it from
 * a raw byte reply by reading fixed offsets. The Parcel constructor and writeToParcel move it
 * between Android components and must handle the fields in the same order. selectedDevice and
 * configuration travel as serialized objects, so every class they reach must stay Serializable.
 */
package cz.dratemex.ihc_mair.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Elan implements Parcelable
{
    // ////////////////////////////////////////////////////////////////////////
    // ////////////////////////// INNER CLASSES ///////////////////////////////
    // ////////////////////////////////////////////////////////////////////////

    /**
     * Urls for Elan Configuration
     */
    public static class ElanConfigurationUrl implements Serializable
    {
        public String labelUrl;
        public String configurationUrl;
        public String irUrl;
        public String notifications;
        public String devicesUrl;
        public String scenesUrl;
    }

    public enum ElanState
    {
        updated, saved, newest
    }

    /**
     * Search data
     */
    public static class SearchData implements Serializable
    {
        ElanState state;
        /**
         * -1 marks an id not yet assigned, matching Elan._id's default.
         */
        long _id = -1;
        String name;

        public ElanState getState()
        {
            return state;
        }

        public void setState(final ElanState state)
        {
            this.state = state;
        }

        public long getId()
        {
            return _id;
        }

        public void setId(final long _id)
        {
            this._id = _id;
        }

        public String getName()
        {
            return name;
        }

        public void setName(final String name)
        {
            this.name = name;
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // ////////////////////////// MEMBERS /////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////

    /** Key */
    public long _id = -1;

    /** Elan IP address */
    public String ip;

    /** Elan port */
    public int port;

    /** Configuration changes counter */
    public int configurationChangesCounter;

    /** Elan MAC address */
    public String macAddress = "00:00:00:00:00:00";
    public String fwVersion;
    public int hwVersion;

    /** Elan custom name */
    public String name;

    /** Selected device */
    public Device selectedDevice;

    /** Elan configuration URLs */
    public ElanConfigurationUrl configuration;

    /** Device types */
    public String[] deviceTypes;

    // ////////////////////////////////////////////////////////////////////////
    // ///////////////////////// CONSTRUCTOR //////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////

    /**
     * Elan constructor
     */
    public Elan()
    {
        //empty constructor
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; swapping any two reads would
     * load wrong values or fail on a type mismatch.
     */
    protected Elan(final Parcel in)
    {
        ip = in.readString();
        port = in.readInt();
        macAddress = in.readString();
        fwVersion = in.readString();
        hwVersion = in.readInt();
        name = in.readString();
        _id = in.readLong();
        configurationChangesCounter = in.readInt();
        
        selectedDevice = (Device) in.readSerializable();
        configuration = (ElanConfigurationUrl) in.readSerializable();

        deviceTypes = in.createStringArray();
    }

    /**
     * Needs at least 25 bytes, since offsets up to 24 are read; a shorter array throws
     * ArrayIndexOutOfBoundsException. name, _id and the other fields not read here keep their
     * defaults.
     */
    public Elan(final byte[] receiveData)
    {
        // Combines bytes 11 to 13 into a 24-bit number. Each byte is masked after shifting,
        // because Java bytes are signed and would otherwise spread sign bits upward. Example:
        // 0x01, 0x0E, 0x2A give 69162.
        int number = (receiveData[11] << 16) & 0x00FF0000 | (receiveData[12] << 8) & 0x0000FF00 | (receiveData[13]) & 0x000000FF;
        fwVersion = String.valueOf(number);
        // Puts dots after the first and second digits, so 69162 becomes "6.9.162". The number
        // needs at least two digits, or charAt(1) throws.
        fwVersion = fwVersion.charAt(0) + "." + fwVersion.charAt(1) + "." + fwVersion.substring(2, fwVersion.length());
        hwVersion = receiveData[14] & 0xFF;
        ip = (receiveData[15] & 0xFF) + "." + (receiveData[16] & 0xFF) + "." + (receiveData[17] & 0xFF) + "."
                + (receiveData[18] & 0xFF);
        // The port is fixed at 80, not read from the reply.
        port = 80;
        // Each byte is masked to 0–255 and printed as two upper-case hex digits, so 0x0A becomes
        // "0A".
        macAddress = String.format("%02X", (receiveData[19] & 0xFF))
        		+ ":" + String.format("%02X", (receiveData[20] & 0xFF))
                + ":" + String.format("%02X", (receiveData[21] & 0xFF))
                + ":" + String.format("%02X", (receiveData[22] & 0xFF))
                + ":" + String.format("%02X", (receiveData[23] & 0xFF))
                + ":" + String.format("%02X", (receiveData[24] & 0xFF));
    }

    /**
     * Built from the current ip and port on every call, so later changes to either show up here
     * and in toString.
     */
    public String getApi()
    {
        return "http://" + ip + ":" + port + "/api";
    }

    @Override
    public String toString()
    {
        return name + "\n" + getApi();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        dest.writeString(ip);
        dest.writeInt(port);
        dest.writeString(macAddress);
        dest.writeString(fwVersion);
        dest.writeInt(hwVersion);
        dest.writeString(name);
        dest.writeLong(_id);
        dest.writeInt(configurationChangesCounter);
        
        dest.writeSerializable(selectedDevice);
        dest.writeSerializable(configuration);

        dest.writeStringArray(deviceTypes);
    }

    /**
     * Required by Parcelable; createFromParcel delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<Elan> CREATOR = new Parcelable.Creator<Elan>()
    {
        @Override
        public Elan createFromParcel(final Parcel in)
        {
            return new Elan(in);
        }

        @Override
        public Elan[] newArray(final int size)
        {
            return new Elan[size];
        }
    };
}
